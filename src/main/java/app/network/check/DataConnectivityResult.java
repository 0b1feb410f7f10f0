/*
 * Holds one connectivity check: its timestamp, network name and state. The open flag is fixed when
 * the object is built.
 */
package app.network.check;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataConnectivityResult {
    private boolean open;
    private ConnectivityState state;
    private Date timestamp;
    private String networkName;

    public DataConnectivityResult(Date timestamp, String networkName, ConnectivityState state){
        this.timestamp = timestamp;
        this.networkName = networkName;
        this.state = state;
        // Only DC_OPEN gives true, and a null state gives false.
        this.open = state == ConnectivityState.DC_OPEN;
    }

    public String formattedTimestamp() {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Output uses the default time zone with a numeric offset such as +0100.
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" , Locale.getDefault());
        df.setTimeZone( TimeZone.getDefault() );
        return df.format(timestamp);
    }

    public ConnectivityState getState() {
        return state;
    }

    public String getStateLabel() {
        // Throws NullPointerException if the object was built with a null state.
        return state.getLabel();
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isOpen() {
        return open;
    }
}
