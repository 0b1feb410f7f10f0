package icc;

/**
 * Judges a peer's certificate signing request; false refuses it.
 */
public interface IdentityVerifier
{
    boolean verify(final String sender, final String appId, final String appName, final String appVersion, final String localAddress, final String csrRequest, final String upn, final String csrToken);
}
