package icc;

/**
 * Receives the result of an operation as an int, five strings and a flag.
 */
public interface StatusCallback
{
    void onOperationResult(final int p0, final String p1, final String p2, final String p3, final String p4, final String p5, final boolean p6);
}
