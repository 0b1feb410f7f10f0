/*
 * Builds an outgoing reauthentication request for one target app and sends it through IccManager.
 * The constructor packs its arguments into params under the keys ReauthReqParams reads. process
 * resolves the target, throws IccException with SERVICES_APP_NOT_FOUND when it is not installed,
 * and otherwise sends a REAUTH_REQ through sendRequestUsingV2. This constructor leaves the manager
 * and side channel null, so setIccManager has to be called before process.
 */
package com.solmetro.gt.ndkproxy.icc.reauth.client;

import com.solmetro.gt.ndkproxy.icc.reauth.ReauthRequestBaseCommand;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import icc.IccException;
import icc.MessageType;

import java.util.HashMap;
import java.util.Map;

public class ReauthRequestToSend extends ReauthRequestBaseCommand {

    private String toApplication;

    public ReauthRequestToSend(
            String toApplication,
            String token,
            String title,
            String message,
            long startTime,
            long endTime,
            int gracePeriod,
            boolean enforced,
            boolean requirePassword) {

        GTLog.DBGPRINTF(16, TAG, "ReauthRequestToSend( " + toApplication + " ) " + token + "\n");

        this.toApplication = toApplication;
        // Capacity 7 is only a starting size; eight entries go in and the map grows as needed. The
        // primitive arguments are autoboxed to Long, Integer and Boolean.
        params = new HashMap<String, Object>(7);
        params.put("reAuthToken", token);
        params.put("reAuthTitle", title);
        params.put("reAuthMessage", message);
        params.put("reAuthStartTime", startTime);
        params.put("reAuthEndTime", endTime);
        params.put("reAuthGracePeriod", gracePeriod);
        params.put("reAuthEnforced", enforced);
        params.put("reAuthRequirePassword", requirePassword);
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public String getRequestedApp() {
        return this.toApplication;
    }

    /**
     * Returns true whenever it returns normally; failure is signalled only by an exception.
     */
    public boolean process() throws IccException {

        IccTarget appInfo = _sideChannel.resolveTarget(toApplication);

        if (!appInfo.isFound()) {
            String msg = "IccManager::sendReauthReq: app is not installed: " + toApplication + "\n";
            GTLog.DBGPRINTF(12, TAG, "sendReauthReq( " + toApplication + " ) OUT: " + msg + "\n");
            throw new IccException(IccException.ErrorCode.SERVICES_APP_NOT_FOUND, 0, msg);
        }
        iccManager.sendRequestUsingV2(
                toApplication,
                null,
                false,
                true,
                true,
                params,
                MessageType.REAUTH_REQ,
                null);
        return true;
    }
}
