/*
 * Tracks whether a Wi-Fi network is available and which transport the active network uses by
 * listening to broadcasts from two monitors made by GDNetworkStateMonitor. The constructor creates
 * the active monitor with the walled-garden check on network change turned off, starts the
 * specified monitor on Wi-Fi only, then registers a receiver for each monitor's intent action.
 * Receivers write the connected and transportName fields, and the two getters just read them, so
 * values stay at their defaults until the first matching broadcast.
 */
package com.solmetro.gd.ndkproxy.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkCapabilities;

import app.network.check.NetworkResult;
import broadcast.LocalBroadcastManager;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;
import com.solmetro.gt.ndkproxy.util.GTUtils;

class NetworkStateTracker
{

    /**
     * Updates connected from Wi-Fi monitor broadcasts; only AVAILABLE and LOST change it, and any
     * other state leaves it as it was.
     */
    private final class SpecifiedNetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing state extra reads as UNKNOWN, which matches neither branch below.
            int stateValue = intent.getIntExtra(GDNetworkStateMonitor.STATE_KEY, GDNetworkStateMonitor.NetworkState.UNKNOWN.getValue());
            GDLog.DBGPRINTF(14, "DINSM:SNCR " + stateValue);
            
            if (stateValue == GDNetworkStateMonitor.NetworkState.AVAILABLE.getValue())
            {
                connected = true;
            }
            
            if (stateValue == GDNetworkStateMonitor.NetworkState.LOST.getValue())
            {
                connected = false;
            }
        }
    }

    /**
     * Updates transportName from active-network broadcasts; only LOST and CAPABILITIES_CHANGED
     * change it.
     */
    private final class ActiveNetworkReceiver extends BroadcastReceiver
    {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int stateValue = intent.getIntExtra(GDNetworkStateMonitor.STATE_KEY, GDNetworkStateMonitor.NetworkState.UNKNOWN.getValue());
            GDLog.DBGPRINTF(14, "DINSM:ANCR " + stateValue);
            
            if (stateValue == GDNetworkStateMonitor.NetworkState.LOST.getValue())
            {
                transportName = "";
            }
            
            if (stateValue == GDNetworkStateMonitor.NetworkState.CAPABILITIES_CHANGED.getValue())
            {
                // Passing true asks for the captive-portal check; a null result means no active
                // network, so the name is cleared and nothing more is read.
                NetworkResult ani = activeMonitor.getActiveNetworkInfo(true);
                GDLog.DBGPRINTF(16, "DINSM:ANCR ani " + (ani == null));
                if (ani == null)
                {
                	transportName = "";
                	return;
                }
                
                // Capabilities may be null for a network the system no longer knows, which clears
                // the name.
                NetworkCapabilities nc = GDNetworkStateMonitor.getConnectivityManager().getNetworkCapabilities(ani.getNetwork());

                /*
                 * Map the active network's transport to a name.
                */
                if (nc == null)
                {
                    transportName = "";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    // Checks run in this order and the first match wins: a network with both
                    // cellular and VPN transports is named CELLULAR, and VPN is reported only when
                    // none of cellular, Wi-Fi, Bluetooth or Ethernet is present.
                    transportName = "CELLULAR";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    transportName = "WIFI";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                {
                    transportName = "BLUETOOTH";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                {
                    transportName = "ETHERNET";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                {
                    transportName = "VPN";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
                {
                    transportName = "WIFI_AWARE";
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
                {
                    transportName = "LOWPAN";
                }
                else
                {
                    // Any transport not listed above gives an empty name.
                    transportName = "";
                }
            }
        }
    }

    private final IGDActiveNetworkStateMonitor activeMonitor;
    private final IGDSpecifiedNetworkStateMonitor specifiedMonitor;
    /**
     * Empty means unknown or no active network, matching what getNetworkType reports.
     */
    private String transportName = "";
    private boolean connected = false;

    @SuppressLint("MissingPermission") 
    NetworkStateTracker() {
        GDLog.DBGPRINTF(16, "DINSM:C");

        NetworkStateMonitorSettings settings = new NetworkStateMonitorSettings();
        // Turns off the walled-garden check when the network changes.
        settings.executeWalledGardenCheckWhenNetworkChanged = false;

        this.activeMonitor = GDNetworkStateMonitor.createActiveNetworkStateMonitor(settings);
        this.specifiedMonitor = GDNetworkStateMonitor.createSpecifiedNetworkStateMonitor();
        // listen to Wi-Fi networks only
        this.specifiedMonitor.startListenToNetworkInterfaces(new int[]{NetworkCapabilities.TRANSPORT_WIFI});

        // Subscribe to Network State changes.
        LocalBroadcastManager.getInstance().registerReceiver(new SpecifiedNetworkReceiver(), new IntentFilter(this.specifiedMonitor.getIntentActionForThisInstance()));
        // Each receiver kind is registered twice with separate instances, once on the local
        // broadcast manager and once below through GTUtils as not exported; a broadcast arriving
        // on both paths sets the same field twice to the same value.
        LocalBroadcastManager.getInstance().registerReceiver(new ActiveNetworkReceiver(), new IntentFilter(this.activeMonitor.getIntentActionForThisInstance()));

        GTUtils.registerReceiver(new SpecifiedNetworkReceiver(), new IntentFilter(this.specifiedMonitor.getIntentActionForThisInstance()), Context.RECEIVER_NOT_EXPORTED);
        GTUtils.registerReceiver(new ActiveNetworkReceiver(), new IntentFilter(this.activeMonitor.getIntentActionForThisInstance()), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns one of CELLULAR, WIFI, BLUETOOTH, ETHERNET, VPN, WIFI_AWARE, LOWPAN or an empty
     * string.
     */
    public String getTransportName()
    {
        return transportName;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
