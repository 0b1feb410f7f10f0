/*
 * Receives a peer's bring-to-front request wrapped in a SideChannelRequest.
 */
package icc;

public interface ForegroundCallback
{
    void becomeForeground(final SideChannelRequest request);
}
