package icc;

/**
 * Answers true or false for an identity given as eight strings.
 */
public interface IdentityVerifier
{
    boolean verify(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final String p6, final String p7);
}
