package icc;

import android.os.Bundle;

public interface IccConnection {
    void setClientListener(ReceiveListener listener) throws GeneralIccException;

    /**
     * Former name of setClientListener.
     */
    default void deliverRequest(ReceiveListener listener) throws GeneralIccException {
        setClientListener(listener);
    }

    void bringToFront(String appId) throws IccException;

    String sendCommand(String url,
            String peerAppId,
            String oAuthToken,
            String oAuthDomain,
            Bundle bundle,
            String[] capabilities,
            IccManager2.ForegroundPreference callback) throws IccException;
}
