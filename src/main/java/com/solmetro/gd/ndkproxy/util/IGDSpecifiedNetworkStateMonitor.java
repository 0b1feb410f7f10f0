/*
 * Adds one call that sets or replaces the transports a monitor watches.
 */
package com.solmetro.gd.ndkproxy.util;

/**
 * Watches the networks of the given transports (NetworkCapabilities.TRANSPORT_*).
 */
public interface IGDSpecifiedNetworkStateMonitor extends INetworkStateMonitor {
    void startListenToNetworkInterfaces(int[] transports);
}
