/*
 * Lists the transport types found across all current networks as short labels, then adds a
 * captive-portal or outage marker taken from a separate connectivity result. getNetworkTypes
 * starts with the active network, walks the others, and keeps labels in insertion order without
 * duplicates.
 */
package connectivity;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.network.check.ConnectivityState;
import app.network.check.DataConnectivityResult;

import java.util.LinkedHashSet;
import java.util.Set;

public class NetworkTypeDetector {
    private ConnectivityManager connectivityManager;

    public NetworkTypeDetector(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * Each network can add "vpn" plus at most one of wifi, mobile, ethernet or bluetooth, tested
     * in that order. A network with no capabilities adds nothing. For example, the active non-VPN
     * Wi-Fi network while the active network is metered is not labelled wifi and falls to the
     * cellular test.
     */
    @SuppressLint("MissingPermission")
    private void addTransportTypes(Set<String> set, Network network) {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) return;

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            set.add("vpn");
        }
        //Report wifi only for a VPN, a network that is not the active one,
        //or an active network that is not metered
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        !network.equals(connectivityManager.getActiveNetwork()) ||
                        !connectivityManager.isActiveNetworkMetered())) {
            set.add("wifi");
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            set.add("mobile");
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            set.add("ethernet");
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            set.add("bluetooth");
        }
    }

    @SuppressLint("MissingPermission")
    private void addAllNetworkTypes(Set<String> set, Network activeNetwork) {
        Network[] allNetworks = connectivityManager.getAllNetworks();
        if (activeNetwork != null) addTransportTypes(set, activeNetwork);
        for (int idx = 0; idx < allNetworks.length; idx++) {
            Network network = allNetworks[idx];
            // Compared by reference so the active network is not examined twice; if it were
            // examined again, the set would absorb the repeat.
            if (network == activeNetwork) continue;
            addTransportTypes(set, network);
        }
    }

    @SuppressLint("MissingPermission")
    public String[] getNetworkTypes(DataConnectivityResult captivePortalResult) {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        // Insertion order puts the active network's labels first, and repeats collapse, so two
        // Wi-Fi networks give one "wifi".
        Set<String> networkTypes = new LinkedHashSet<>();
        // With no active network, the other networks are still examined.
        addAllNetworkTypes(networkTypes, activeNetwork);
        // "none" is the only result when no network produced a label. Portal markers are appended
        // only after at least one real type.
        if (networkTypes.isEmpty()) {
            networkTypes.add("none");
        } else if (captivePortalResult != null) {
            ConnectivityState connectivityState = captivePortalResult.getState();
            if (connectivityState == ConnectivityState.DC_CAPTIVE_PORTAL) {
                networkTypes.add("walled_garden");
            } else if (connectivityState == ConnectivityState.DC_UNKNOWN) {
                networkTypes.add("unknown_outage");
            }
        }

        return networkTypes.toArray(new String[networkTypes.size()]);
    }
}
