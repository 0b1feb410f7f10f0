/*
 * Static hub shared by both monitor kinds. It hands out unique actions, builds the network
 * callback that turns platform events into broadcasts, and reads ConnectivityManager through the
 * context held by ContextHolder. A monitor calls newAction once and then passes that action to
 * broadcastingCallback. Its listeners filter on the action and read the state from the extra.
 */
package com.solmetro.gd.ndkproxy.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.solmetro.gd.ndkproxy.util.impl.GDActiveNetworkStateMonitorImpl;
import com.solmetro.gd.ndkproxy.util.impl.GDSpecifiedNetworkStateMonitorImpl;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;

import app.context.ContextHolder;
import broadcast.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the network monitors. A monitor broadcasts each change of its networks as an Intent
 * with its own action and the int extra STATE_KEY (a NetworkState value), both in process
 * (broadcast.LocalBroadcastManager) and to this app's receivers.
 */
public final class GDNetworkStateMonitor {

    public static final String STATE_KEY = "com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey";

    /**
     * One counter serves both kinds, so no two monitors in a process share an action.
     */
    private static final AtomicInteger instances = new AtomicInteger();

    /**
     * The int values travel in the extra, not the names. The callback below never sends UNKNOWN.
     */
    public enum NetworkState {
        UNKNOWN(0),
        AVAILABLE(1),
        LOST(2),
        CAPABILITIES_CHANGED(3);

        private final int value;

        NetworkState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private GDNetworkStateMonitor() {
    }

    public static IGDActiveNetworkStateMonitor createActiveNetworkStateMonitor(NetworkStateMonitorSettings settings) {
        return new GDActiveNetworkStateMonitorImpl(settings);
    }

    public static IGDSpecifiedNetworkStateMonitor createSpecifiedNetworkStateMonitor() {
        return new GDSpecifiedNetworkStateMonitorImpl();
    }

    public static ConnectivityManager getConnectivityManager() {
        // ContextHolder must hold a context before any monitor is created or queried.
        return (ConnectivityManager) ContextHolder.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A new action for one monitor instance. */
    public static String newAction(String kind) {
        // For example, if the first call in the process passes "active", it returns
        // com.solmetro.gd.network.active.1. A later "specified" call then ends in .2.
        return "com.solmetro.gd.network." + kind + "." + instances.incrementAndGet();
    }

    /** A network callback that broadcasts each change under the action. */
    public static ConnectivityManager.NetworkCallback broadcastingCallback(final String action) {
        // Only available, lost and capabilities-changed events are broadcast; the other callback
        // methods keep the platform's empty defaults. A broadcast carries the state only, not
        // which network changed.
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                broadcast(action, NetworkState.AVAILABLE);
            }

            @Override
            public void onLost(Network network) {
                broadcast(action, NetworkState.LOST);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                broadcast(action, NetworkState.CAPABILITIES_CHANGED);
            }
        };
    }

    private static void broadcast(String action, NetworkState state) {
        Context context = ContextHolder.getInstance().getContext();
        Intent intent = new Intent(action).putExtra(STATE_KEY, state.getValue());
        // In-process receivers get the original intent first.
        LocalBroadcastManager.getInstance().sendBroadcast(intent);
        // A copy is sent so that setPackage leaves the local intent unchanged. The package limits
        // system delivery to this app.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }
}
