package app.zenbedex;

/**
 * The type ZenbeDexAdaptor.getConnection returns.
 */
public class ConnectionHandle {

    public String getPayload() {
        throw null;
    }

    /**
     * Opens the link to the wearable node. The linked wear library's handle does that work; this
     * base handle has no link to open.
     */
    public void connect() {
    }
}
