/*
 * Follows the system's default network. Construction registers the broadcasting callback, and
 * getActiveNetworkInfo takes a one-off snapshot of the current network, with a connectivity state
 * drawn from its capabilities. Settings are only held for callers; this class never reads them.
 */
package com.solmetro.gd.ndkproxy.util.impl;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.solmetro.gd.ndkproxy.util.GDNetworkStateMonitor;
import com.solmetro.gd.ndkproxy.util.IGDActiveNetworkStateMonitor;

import app.network.check.ConnectivityState;
import app.network.check.DataConnectivityResult;
import app.network.check.NetworkResult;

import java.util.Date;

/**
 * Watches the default (active) network. The captive-portal check reads what the platform found
 * out when it validated the network.
 */
public class GDActiveNetworkStateMonitorImpl implements IGDActiveNetworkStateMonitor {

    private final String action = GDNetworkStateMonitor.newAction("active");
    private NetworkStateMonitorSettings settings;

    @SuppressLint("MissingPermission")
    public GDActiveNetworkStateMonitorImpl(NetworkStateMonitorSettings settings) {
        this.settings = settings;
        // Registered at construction, so broadcasts start at once. The platform reports the
        // current default network, if there is one, as available right after registration.
        GDNetworkStateMonitor.getConnectivityManager()
                .registerDefaultNetworkCallback(GDNetworkStateMonitor.broadcastingCallback(action));
    }

    @Override
    public String getIntentActionForThisInstance() {
        return action;
    }

    @SuppressLint("MissingPermission")
    @Override
    public NetworkResult getActiveNetworkInfo(boolean checkForPortalNetwork) {
        ConnectivityManager manager = GDNetworkStateMonitor.getConnectivityManager();
        Network network = manager.getActiveNetwork();
        // With no default network the result is null rather than a result with an unknown state.
        if (network == null) {
            return null;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        NetworkInfo info = manager.getNetworkInfo(network);
        // The state stays DC_UNKNOWN when capabilities are missing, or when the network is neither
        // flagged as a captive portal (when asked) nor validated.
        ConnectivityState state = ConnectivityState.DC_UNKNOWN;
        if (capabilities != null) {
            // The portal flag is tested first. A network with both flags reports DC_CAPTIVE_PORTAL
            // only when the caller asked. With checkForPortalNetwork false, a portal network that
            // is not validated comes out DC_UNKNOWN.
            if (checkForPortalNetwork && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                state = ConnectivityState.DC_CAPTIVE_PORTAL;
            } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                state = ConnectivityState.DC_OPEN;
            }
        }
        // The name is empty when the platform has no NetworkInfo for the network.
        String name = info == null ? "" : info.getTypeName();
        // The result is stamped with the time of this call.
        return new NetworkResult(network, info, new DataConnectivityResult(new Date(), name, state));
    }

    @Override
    public NetworkStateMonitorSettings getSettings() {
        return settings;
    }

    @Override
    public void setSettings(NetworkStateMonitorSettings settings) {
        this.settings = settings;
    }
}
