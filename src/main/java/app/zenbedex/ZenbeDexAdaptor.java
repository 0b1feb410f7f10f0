/*
 * Abstract contract for a wearable link: starting, stopping, status, listener registration and
 * getting a connection handle.
 */
package app.zenbedex;

public abstract class ZenbeDexAdaptor {

    public abstract ConnectionHandle getConnection();

    public abstract int getStatus();

    public abstract void setListener(AdaptorListener listener);

    public abstract void start();

    public abstract void stop();

}
