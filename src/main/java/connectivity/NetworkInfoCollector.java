/*
 * Builds a key-value map describing one network for reporting: its addresses, default gateway, DNS
 * servers and DHCP server, plus details for its transport. getNetworkDetails reads capabilities
 * and link properties from the ConnectivityManager. For an unmetered Wi-Fi-only network it also
 * reads connection, DHCP and scan data from the WifiManager. PermissionChecker gates the scan
 * lookup, and a marker string replaces the capability list when that check fails. Values are
 * strings, 0/1 integers or Object arrays from List.toArray.
 */
package connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import logging.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkInfoCollector {
    private Context context;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    /**
     * Created here rather than injected, and used only to decide whether Wi-Fi scan results may be
     * read.
     */
    private PermissionChecker permissionChecker;

    public NetworkInfoCollector(Context context, ConnectivityManager connectivityManager, TelephonyManager telephonyManager, WifiManager wifiManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        this.permissionChecker = new PermissionChecker();
    }

    private void addDhcpServer(LinkProperties linkProperties, HashMap<String, Object> json) {
        Logger.debug(new Throwable(), "DCNDB", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (linkProperties.getDhcpServerAddress() != null) {
                String dhcpServerStr = linkProperties.getDhcpServerAddress().toString();
                // The length check leaves the key out when nothing would remain after the first
                // character is dropped.
                if (dhcpServerStr != null && dhcpServerStr.length() > 1) {
                    json.put("dhcpServer", linkProperties.getDhcpServerAddress().toString().substring(1));
                }
            }
        }
    }

    /**
     * True only when cellular is present and none of VPN, Wi-Fi, Bluetooth or Ethernet is present,
     * so a cellular network carrying a VPN does not qualify.
     */
    private boolean isCellularOnly(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private boolean isWifiOnly(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Returns an empty map for a null network, or when the system reports no capabilities or link
     * properties for it. Otherwise the common fields are filled first, and at most one transport
     * branch adds the rest.
     */
    @SuppressLint("MissingPermission")
    public HashMap<String, Object> getNetworkDetails(Network network) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (network == null) {
            return new HashMap<String, Object>();
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        // May be null; each later use guards it and falls back to 0.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (networkCapabilities == null || linkProperties == null) {
            return new HashMap<String, Object>();
        }
        final HashMap<String, Object> json = new HashMap<String, Object>();
        // Before R, the DHCP server comes from WifiManager inside the Wi-Fi branch instead, so
        // non-Wi-Fi maps there have no dhcpServer key.
        if (sdkVersion >= Build.VERSION_CODES.R) {
            addDhcpServer(linkProperties, json);
        }
        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        List<String> addresses = new ArrayList<>();
        // Addresses with no usable literal are skipped, so the array can be empty but is still
        // written.
        for (LinkAddress linkAddress : linkAddresses) {
            if (linkAddress.getAddress() != null) {
                String address = linkAddress.getAddress().toString();
                if (address != null && address.length() > 1) {
                    addresses.add(address.substring(1));
                }
            }
        }
        json.put("ipAddresses", addresses.toArray());

        List<RouteInfo> routes = linkProperties.getRoutes();
        // Each default route with a gateway overwrites the key, so when there are several the last
        // in route order wins. Before Q no gateway is recorded.
        for (RouteInfo route : routes) {
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                if (route.isDefaultRoute() && route.hasGateway()) {
                    String gateway = route.getGateway().toString();
                    if (gateway != null && gateway.length() > 1) {
                        json.put("gateway", route.getGateway().toString().substring(1));
                    }
                }
            }
        }
        List<InetAddress> dnsServers = linkProperties.getDnsServers();
        List<String> dnsServerList = new ArrayList<>();
        for (InetAddress dnsServer : dnsServers) {
            String dnsServerStr = dnsServer.toString();
            if (dnsServerStr != null && dnsServerStr.length() > 1) {
                dnsServerList.add(dnsServerStr.substring(1));
            }
        }
        json.put("dnsServers", dnsServerList.toArray());

        Logger.debug(new Throwable(), "DCNDB", "check capabilities:");
        Logger.debug(new Throwable(), "DCNDB", "TRANSPORT_WIFI: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        Logger.debug(new Throwable(), "DCNDB", "TRANSPORT_VPN: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        Logger.debug(new Throwable(), "DCNDB", "TRANSPORT_CELLULAR: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        Logger.debug(new Throwable(), "DCNDB", "TRANSPORT_BLUETOOTH: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        Logger.debug(new Throwable(), "DCNDB", "TRANSPORT_ETHERNET: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        // The metered test reads the active network, not the network passed in, so Wi-Fi details
        // are collected only while the active network is unmetered. Otherwise a Wi-Fi-only network
        // passes through the later branches and gains nothing more.
        if (isWifiOnly(networkCapabilities) && true != connectivityManager.isActiveNetworkMetered()) {
            Logger.debug(new Throwable(), "DCNDB", "");
            final WifiInfo wInfo = wifiManager.getConnectionInfo();
            final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            json.put("wifiSSID", wInfo.getSSID());
            // Booleans are stored as 1 or 0.
            json.put("wifiIsHidden", wInfo.getHiddenSSID() ? 1 : 0);
            String bssid = wInfo.getBSSID();
            if (null != bssid) {
                json.put("wifiBSSID", bssid);
            }
            json.put("wifiState", wInfo.getSupplicantState().toString());
            json.put("wifiFailover", networkInfo != null && networkInfo.isFailover() ? 1 : 0);
            json.put("wifiIsRoaming", networkInfo != null && networkInfo.isRoaming() ? 1 : 0);
            json.put("MAC", wInfo.getMacAddress());
            if (sdkVersion < Build.VERSION_CODES.R) {
                // serverAddress holds the IPv4 address with the first octet in the lowest byte
                int dhcp = dhcpInfo.serverAddress;
                json.put("dhcpServer", (dhcp & 0xFF) + "." + ((dhcp >> 8) & 0xFF) + "." + ((dhcp >> 16) & 0xFF) + "." + ((dhcp >> 24) & 0xFF));
            }
            List<String> capabilities = new ArrayList<>();
            // Both checks run, so each failure is logged, and their combination chooses the marker
            // below.
            boolean hasPermissions = permissionChecker.hasRequiredPermissions(context);
            boolean isLocationEnabled = permissionChecker.isLocationEnabled(context);
            if (hasPermissions && isLocationEnabled) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    // Only the scan entry for the connected BSSID is parsed, and the loop stops at
                    // the first match. With no match, the capability list stays empty.
                    if (scanResult.BSSID.equals(wInfo.getBSSID())) {
                        int cursor = 0;
                        String unparsedCaps = scanResult.capabilities;
                        Logger.debug(new Throwable(), "DCNDB", "Result Capabilities: " + unparsedCaps);
                        if (unparsedCaps.length() > 2) {
                            // Split bracketed entries such as "[WPA2-PSK-CCMP][ESS]" into single items
                            do {
                                // Trace for "[WPA2-PSK-CCMP][ESS]": with cursor 0, the next "[" is
                                // at 15, so characters 1 to 13, "WPA2-PSK-CCMP", are added. With
                                // cursor 15 there is no further "[", so "ESS" is taken up to the
                                // final character, and the loop ends on -1. Each cut assumes a "]"
                                // directly before the next "[".
                                int secondCursor = unparsedCaps.indexOf("[", cursor + 1);
                                if (secondCursor > 0) {
                                    capabilities.add(unparsedCaps.substring(cursor + 1, secondCursor - 1));
                                } else {
                                    capabilities.add(unparsedCaps.substring(cursor + 1, unparsedCaps.length() - 1));
                                }
                                cursor = secondCursor;
                            } while (cursor >= 0);
                        } else {
                            capabilities.add("missing_permissions");
                        }
                        break;
                    }
                }
            } else if (!hasPermissions && !isLocationEnabled) {
                capabilities.add("missing_permissions_and_location");
            } else if (!hasPermissions) {
                capabilities.add("missing_permissions");
            } else if (!isLocationEnabled) {
                capabilities.add("location_disabled");
            }
            // Written as an array even when it holds only a marker or nothing at all.
            json.put("wifiCapabilities", capabilities.toArray());
        } else if (isCellularOnly(networkCapabilities)) {
            Logger.debug(new Throwable(), "DCNDB", "");
            // The carrier name comes from the SIM through the injected TelephonyManager.
            String carrier = telephonyManager.getSimOperatorName();
            json.put("providerName", carrier);
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            Logger.debug(new Throwable(), "DCNDB", "");
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            Logger.debug(new Throwable(), "DCNDB", "");
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            Logger.debug(new Throwable(), "DCNDB", "");
        }
        return json;
    }
}
