/*
 * Declares the callback the answering side implements; its boolean result is that side's answer to
 * the peer's reauthentication request.
 */
package icc;

public interface ReauthServerListener
{
    /**
     * Told of a peer's reauthentication request: its token, title, message, time window, grace
     * period and the enforced and password flags.
     */
    boolean accept(final String token, final String title, final String message, final long startTime, final long endTime, final int gracePeriod, final boolean enforced, final boolean requirePassword);
}
