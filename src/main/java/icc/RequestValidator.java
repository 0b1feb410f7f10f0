package icc;

/**
 * Judges a request given as six strings and a flag, answering true or false.
 */
public interface RequestValidator
{
    boolean validate(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final boolean p6);
}
