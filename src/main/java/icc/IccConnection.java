/*
 * Declares the client side of ICC: register one receive listener, bring an app forward by id, and
 * send a service command with payload, attachments and foreground preference, returning a string.
 */
package icc;

import android.os.Bundle;

public interface IccConnection {
    void setClientListener(ReceiveListener listener) throws GeneralIccException;

    void bringToFront(String appId) throws IccException;

    String sendCommand(String application,
            String serviceId,
            String version,
            String method,
            Bundle payload,
            String[] attachments,
            IccController.ForegroundPreference preference) throws IccException;
}
