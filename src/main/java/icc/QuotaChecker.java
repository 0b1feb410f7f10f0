package icc;

public interface QuotaChecker
{
    /**
     * Answers true or false given three strings, two longs, an int and two flags.
     */
    boolean accept(final String p0, final String p1, final String p2, final long p3, final long p4, final int p5, final boolean p6, final boolean p7);
}
