/*
 * Reports one operation's result code, identifiers, peer names and success flag.
 */
package icc;

public interface StatusCallback
{
    void onOperationResult(final int code, final String provId, final String pin, final String enrolAddress, final String application, final String sender, final boolean success);
}
