package icc;

/**
 * Judges a peer's activation request; false refuses it.
 */
public interface RequestValidator
{
    boolean validate(final String sender, final String appId, final String appName, final String appVersion, final String localAddress, final String nonce, final boolean spekeSupported);
}
