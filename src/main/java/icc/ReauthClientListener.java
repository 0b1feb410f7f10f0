/*
 * Declares the single callback through which the requesting side learns how reauthentication went.
 */
package icc;

/**
 * Told the outcome of a reauthentication request: its token, result code and type code.
 */
public interface ReauthClientListener
{
    void onProgress(final String token, final int resultCode, final int typeCode);
}
