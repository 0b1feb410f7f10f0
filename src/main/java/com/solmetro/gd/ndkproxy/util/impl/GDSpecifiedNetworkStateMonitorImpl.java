/*
 * Watches networks chosen by transport, using one callback object per instance. Each start call
 * drops the earlier registration and registers again with a request built from the new transports.
 */
package com.solmetro.gd.ndkproxy.util.impl;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.solmetro.gd.ndkproxy.util.GDNetworkStateMonitor;
import com.solmetro.gd.ndkproxy.util.IGDSpecifiedNetworkStateMonitor;

/**
 * Watches the networks of the given transports; a new call replaces the transports watched.
 */
public class GDSpecifiedNetworkStateMonitorImpl implements IGDSpecifiedNetworkStateMonitor {

    private final String action = GDNetworkStateMonitor.newAction("specified");
    /**
     * The same callback serves the whole life of the monitor, which is why re-registering needs
     * the unregister below.
     */
    private final ConnectivityManager.NetworkCallback callback = GDNetworkStateMonitor.broadcastingCallback(action);
    private boolean listening;

    @Override
    public String getIntentActionForThisInstance() {
        return action;
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void startListenToNetworkInterfaces(int[] transports) {
        ConnectivityManager manager = GDNetworkStateMonitor.getConnectivityManager();
        if (listening) {
            // Registering a callback that is already registered throws IllegalArgumentException,
            // so the earlier request is removed first.
            manager.unregisterNetworkCallback(callback);
        }
        NetworkRequest.Builder request = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // A network matches when it has any of the listed transports. An empty array adds none, so
        // every network matches.
        for (int transport : transports) {
            request.addTransportType(transport);
        }
        manager.registerNetworkCallback(request.build(), callback);
        listening = true;
    }
}
