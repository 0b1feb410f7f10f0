package com.solmetro.gd.ndkproxy.util.impl;

/**
 * Settings of the active network monitor.
 */
public class NetworkStateMonitorSettings {
    /** Whether the monitor's user wants the captive-portal state checked after a change. */
    public boolean executeWalledGardenCheckWhenNetworkChanged;
}
