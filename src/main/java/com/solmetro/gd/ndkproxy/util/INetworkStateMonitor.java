/*
 * Lets listeners learn the action to filter this monitor's broadcasts on.
 */
package com.solmetro.gd.ndkproxy.util;

/**
 * A network monitor broadcasts each change under an action of its own.
 */
public interface INetworkStateMonitor {
    String getIntentActionForThisInstance();
}
