package com.solmetro.gd.ndkproxy.util;

import app.network.check.NetworkResult;

import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;

/**
 * Returns information about active network. 
 */
public interface IGDActiveNetworkStateMonitor extends INetworkStateMonitor{
    /**
     * Allows to get information about active network. 
     * @param checkForPortalNetwork whether the check should take a captive portal into account
     * @return NetworkResult object or null if no active network found.
     */
    NetworkResult getActiveNetworkInfo(boolean checkForPortalNetwork);

    /**
     * Returns current set of settings, that will be used in active network availability check
     * @return The settings
     */
    NetworkStateMonitorSettings getSettings();
    /**
     * Set settings, that should be used in active network availability check.
     * @param settings The settings
     */
    void setSettings(NetworkStateMonitorSettings settings);
}
