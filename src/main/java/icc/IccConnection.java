package icc;

import android.os.Bundle;

public interface IccConnection {
    void deliverRequest(ReceiveListener listener) throws GeneralIccException;

    void unregister(String appId) throws IccException;

    String sendCommand(String url,
            String peerAppId,
            String oAuthToken,
            String oAuthDomain,
            Bundle bundle,
            String[] capabilities,
            IccClient.CsrCallback callback) throws IccException;
}
