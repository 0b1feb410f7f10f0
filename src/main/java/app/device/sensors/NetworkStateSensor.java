/*
 * Tracks device networks through one lazily created instance. start creates two network-state
 * monitors, registers a local receiver for their per-instance broadcast actions and a system
 * receiver for location mode changes, and gets the system managers. Each matching broadcast, and
 * each poll through the base class, runs collect and then report. collect rebuilds the
 * network-name array and appends one details map per network, while report sends the names only
 * when they changed and sends, then clears, the details, both under the lock on this. start must
 * run before any monitor broadcast arrives, and stop unregisters both receivers.
 */
package app.device.sensors;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.solmetro.gd.ndkproxy.util.impl.GDActiveNetworkStateMonitorImpl;
import com.solmetro.gd.ndkproxy.util.impl.GDSpecifiedNetworkStateMonitorImpl;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;

import app.network.check.DataConnectivityResult;
import broadcast.LocalBroadcastManager;
import connectivity.NetworkInfoCollector;
import connectivity.NetworkTypeDetector;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class NetworkStateSensor extends BaseScanComponent {
    /** details of the networks, one map per network */
    private List<HashMap<String, Object>> networkDetails = null;

    /**
     * list of network names, a top level view of current and available networks
     */
    private String [] networkNames;
    /**
     * Names sent by the last report, compared by content with networkNames so an unchanged list is
     * not sent again.
     */
    private String [] lastNetworkNames;

    /** collects the details map of a single network */
    private NetworkInfoCollector networkDetailsCollector;

    /**
     * Set by start; until then refreshNetworks returns without collecting anything.
     */
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;
    private TelephonyManager telephonyManager = null;
    /** networkNameResolver is used to create the list of network names */
    private NetworkTypeDetector networkNameResolver;

    /**
     * Both monitors are created on the first start and kept across stop and later starts;
     * onNetworkIntent matches their per-instance actions.
     */
    private GDActiveNetworkStateMonitorImpl activeMonitor;
    private GDSpecifiedNetworkStateMonitorImpl specifiedMonitor;

    /**
     * Local-broadcast receiver for the monitors' actions, unregistered in stop.
     */
    private NetworkStateReceiver receiver = new NetworkStateReceiver();
    /**
     * Tracks only stateChangeReceiver, the receiver registered with the Context.
     */
    private boolean receiverRegistered = false;
    private static NetworkStateSensor instance = null;

    class NetworkStateReceiver extends SensorReceiver {
        private final String tag = NetworkStateReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(new Throwable(), tag, "");
            // A null intent is ignored.
            if (intent == null) return;
            onNetworkIntent(intent);
        }
    }

    /**
     * Registered in start for location mode changes. It does not check running itself; collect and
     * report each return early when the sensor is not running.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            collect();
            report();
        }
    };

    private void onNetworkIntent(Intent intent) {
        // The extra defaults to -1 when absent, and the value is only logged.
        int state = intent.getIntExtra("com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey", -1);
        Logger.log(new Throwable(), "DCNS", intent.getAction() + ":" + state);
        // Only the per-instance actions of these two monitors trigger a refresh. start must have
        // created both monitors before any intent arrives, since both are dereferenced here.
        if (activeMonitor.getIntentActionForThisInstance().equals(intent.getAction()) || specifiedMonitor.getIntentActionForThisInstance().equals(intent.getAction())) {
            collect();
            report();
        }
        return;
    }

    protected NetworkStateSensor() {
        type = SensorType.NETWORKING_SENSOR.getId();
        // Starting empty means report sends no names before the first collect.
        networkNames = new String[0];
    }

    /**
     * Synchronized on this, the same lock report() takes, so the details list is not cleared while
     * it is being filled. Nothing is collected before start sets connectivityManager.
     */
    @SuppressLint("MissingPermission")
    private synchronized void refreshNetworks() {
        Logger.log(new Throwable(), "DCNS", "");
        if (connectivityManager == null) {
            Logger.log(new Throwable(), "DCNS", "");
            return;
        }

        Network[] networks = connectivityManager.getAllNetworks();

        DataConnectivityResult state = null;
        // With no active network, state stays null and that null is passed to getNetworkTypes.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            state = activeMonitor.getActiveNetworkInfo(false).getResult();
        }

        if (networkNameResolver != null) {
            networkNames = networkNameResolver.getNetworkTypes(state);
        } else {
            // Without a detector the names become the single entry "none".
            networkNames = new String[1];
            networkNames[0] = "none";
        }

        if (networkDetails == null) {
            networkDetails = new ArrayList<>();
        }

        // When the names are exactly ["none"], no details are gathered, but networkNames has
        // already been replaced, so report can still send the change.
        if(networkNames.length == 1 && networkNames[0].equals("none")) return;
        for (Network network : networks) {
            HashMap<String, Object> networkDetail = networkDetailsCollector.getNetworkDetails(network);
            // Empty maps are dropped. Nothing here clears the list, so it keeps growing until
            // report empties it.
            if (!networkDetail.isEmpty()) {
                networkDetails.add(networkDetail);
            }
        }
    }

    static NetworkStateSensor getInstance() {
        if (instance == null) {
            instance = new NetworkStateSensor();
        }
        return instance;
    }

    @Override
    public void collect() {
        // Nothing is gathered unless the sensor is running; the base collect runs before the
        // refresh.
        if (!running) return;
        super.collect();
        Logger.log(new Throwable(), "DCNS", "");
        refreshNetworks();
    }

    @Override
    public void report() {
        Logger.log(new Throwable(), "DCNS", "");
        synchronized (NetworkStateSensor.this) {
            if (!running) return;

            if(networkNames != null && networkNames.length > 0) {
                // Arrays.equals compares element by element in order, so the same names in the
                // same order are not resent, while a different order counts as a change.
                if (lastNetworkNames == null || !Arrays.equals(lastNetworkNames, networkNames)) {
                    lastNetworkNames = networkNames;
                    analytics.reportArray(lastTime, "networkConnectivityChange", lastNetworkNames);
                }
            }
            if (networkDetails != null && ! networkDetails.isEmpty()) {
                for (HashMap<String, Object> details : networkDetails) {
                    if (! details.isEmpty()) {
                        analytics.reportMap(lastTime, "networkDetails", details);
                    }
                }
                // Cleared after sending so each details map is reported once.
                networkDetails.clear();
            }
        }
    }

    @Override
    public void stop(Context context) {
        Logger.log(new Throwable(), "DCNS", "");
        // Receivers are unregistered only while running; super.stop runs in either case.
        if (running) {
            LocalBroadcastManager.getInstance().unregisterReceiver(receiver);
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so the flag guards the call.
            if (receiverRegistered) {
                context.unregisterReceiver(stateChangeReceiver);
                receiverRegistered = false;
            }
        }
        super.stop(context);
    }

    @Override
    public void start(Context context) throws Exception {
        final NetworkStateMonitorSettings settings = new NetworkStateMonitorSettings();
        // These settings apply only when activeMonitor is created below; an existing monitor keeps
        // the settings it was built with.
        settings.executeWalledGardenCheckWhenNetworkChanged = true;
        if (activeMonitor == null) {
            activeMonitor = new GDActiveNetworkStateMonitorImpl(settings);
        }

        {
            int [] transports = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_BLUETOOTH};

            if (specifiedMonitor == null) {
                specifiedMonitor = new GDSpecifiedNetworkStateMonitorImpl();
            }
            // Called on every start, even when the monitor already existed.
            specifiedMonitor.startListenToNetworkInterfaces(transports);
        }
        boolean create = false;
        IntentFilter filter = new IntentFilter();
        // An empty action is not added, and the local receiver is registered only when at least
        // one monitor has an action.
        if(activeMonitor.getIntentActionForThisInstance().length() > 0) {
            filter.addAction(activeMonitor.getIntentActionForThisInstance());
            create = true;
        }
        if(specifiedMonitor.getIntentActionForThisInstance().length() > 0) {
            filter.addAction(specifiedMonitor.getIntentActionForThisInstance());
            create = true;
        }
        if (create) {
            LocalBroadcastManager.getInstance().registerReceiver(receiver, filter);
        }

        // The connectivity manager comes from the given context, while the Wi-Fi and telephony
        // managers come from the application context.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The detector and collector are built once, with the managers from the first start, and
        // are reused after later starts.
        if (networkNameResolver == null) {
            networkNameResolver = new NetworkTypeDetector(connectivityManager);
        }

        if (networkDetailsCollector == null) {
            networkDetailsCollector = new NetworkInfoCollector(context, connectivityManager, telephonyManager, wifiManager);
        }

        // The flag prevents registering the same receiver twice over repeated start calls.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
            context.registerReceiver(stateChangeReceiver, intentFilter);
            receiverRegistered = true;
        }

        // Called last, after everything collect and report depend on exists.
        super.start(context);
    }

    @Override
    public float getPollInterval() {
        return super.getPollInterval();
    }
}
