package icc;

import android.os.Bundle;

public interface IccConnection {
    void setClientListener(ReceiveListener listener) throws GeneralIccException;

    void bringToFront(String appId) throws IccException;

    String sendCommand(String url,
            String peerAppId,
            String oAuthToken,
            String oAuthDomain,
            Bundle bundle,
            String[] capabilities,
            IccController.ForegroundPreference callback) throws IccException;
}
