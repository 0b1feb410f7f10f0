package app.zenbedex;

/**
 * The type ZenbeDexAdaptor.getConnection returns.
 */
public class ConnectionHandle {

    public String getPayload() {
        throw null;
    }
}
