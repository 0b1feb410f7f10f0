/*
 * Handles a reauthentication response from another app and reports the outcome through onProgress
 * of the reauth client listener. process returns at once when no such listener is set. On an error
 * code it reports that code and, for authentication errors, tells the delegation listener.
 * Otherwise it completes the DH exchange with the container stored for the sender and decrypts
 * securePackage. It then reads the token, result and type from the JSON inside, and when an
 * authKey is present it delivers the key to the delegation listener and removes that app's
 * connection before the final onProgress.
 */
package com.solmetro.gt.ndkproxy.icc.reauth.client;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthRequestBaseCommand;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthRespParams;
import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.IccIntents;
import icc.ProtocolVersion;

import java.util.Map;

import org.json.JSONObject;

public class ReauthResponseToHandle extends ReauthRequestBaseCommand {
    private String fromApp;
    /**
     * Result code sent to onProgress, with an empty token and type 0, when the DH container is
     * missing or the decrypted JSON lacks its token, result or type.
     */
    private final static int ErrorUnknown = 8;

    public ReauthResponseToHandle(IccManager iccManager, String fromApp, Map<String, Object> params) {
        super(iccManager, params);
        this.fromApp = fromApp;
    }

    public void process(String originalFromAppName, ProtocolVersion iccVersion) {
        ReauthRespParams reauthRespParams = new ReauthRespParams(this.params);
        if (null == iccManager.getReauthClientListener()) {
            return;
        }

        if (null != reauthRespParams.errorCode) {
            GTLog.DBGPRINTF(12, TAG, "processReauthResp() - " + this.fromApp + " failed with code:" + reauthRespParams.errorCode);

            iccManager.getReauthClientListener().onProgress("", reauthRespParams.errorCode, 0);

            // A missing authError counts as false, so only an explicit true reaches the delegation
            // listener.
            boolean authError = (reauthRespParams.authError == null) ? false : reauthRespParams.authError;

            if (authError && (null != iccManager.getAuthDelegationClientListener())) {
                iccManager.getAuthDelegationClientListener().deliverData(null, fromApp, false, reauthRespParams.errorCode, reauthRespParams.errorMessage);
            }
            return;
        }

        // The container is looked up by the sender name, so it has to be stored under that same
        // name; otherwise ErrorUnknown is reported.
        GTContainerCrypto crypto = this._dhContainerStore.get(fromApp);
        if (null == crypto) {
            GTLog.DBGPRINTF(12, TAG, "processReauthResp() - no DH container\n");
            iccManager.getReauthClientListener().onProgress("", ErrorUnknown, 0);
            return;
        }

        // The sender's clientPublic completes the key agreement; the derived key then decrypts
        // securePackage, and the plaintext is read as text in the platform default charset.
        ICCCoreProtocolHelpers.setRemotePublicDHKey(crypto, reauthRespParams.clientPublic);
        byte[] derivedKey = crypto.getDerivedKey();
        byte[] unsecuredPackage = crypto.decryptDataUsingDerivedKey(reauthRespParams.securePackage, derivedKey);

        //assume the package itself has json object inside
        String reauthToken = null;
        int reauthResultCode = 0;
        int reauthTypeCode = 0;
        // All three fields are required; if any is missing or the text is not JSON, ErrorUnknown
        // is reported and no key is delivered.
        try {
            JSONObject dataJsonObj = new JSONObject(new String(unsecuredPackage));

            reauthToken = dataJsonObj.getString("reAuthToken");
            reauthResultCode = dataJsonObj.getInt("reAuthResultCode");
            reauthTypeCode = dataJsonObj.getInt("reAuthTypeCode");
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "extractReauthData(): exception extracting reauth data: " + e.getMessage() + "\n");

            iccManager.getReauthClientListener().onProgress("", ErrorUnknown, 0);
            return;
        }

        byte[] authKey = null;
        // The text is parsed again for authKey alone; if the key is missing or is not valid
        // Base64, the listener still gets the token, result and type already read, and no key is
        // delivered.
        try {
            JSONObject dataJsonObj = new JSONObject(new String(unsecuredPackage));

            String tmpString = dataJsonObj.getString("authKey");
            authKey = Base64.decode(tmpString.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "extractReauthData(): exception extracting auth key: " + e.getMessage() + "\n");

            iccManager.getReauthClientListener().onProgress(reauthToken, reauthResultCode, reauthTypeCode);
            return;
        }

        if (null != authKey) {
            GTLog.DBGPRINTF(16, TAG, "processReauthResp(): Extracted auth key successfully\n");
            if (IccIntents.isNotV1(iccVersion)) {

                // For non-V1 versions, fromApp is "<app>.com.solmetro.gd.service.GDIccService". The
                // separator before the service name is dropped, so
                // "com.example.app.com.good.gd.service.GDIccService" gives "com.example.app".
                String appSpecificFromApp = fromApp.substring(0, fromApp.indexOf("com.solmetro.gd.service.GDIccService") - 1);

                // The caller's originalFromAppName is used only when it equals the stripped
                // package; either way the same name gets the key and has its connection removed.
                if ((null != originalFromAppName) && (originalFromAppName.equals(appSpecificFromApp))) {
                    //Actual client is the one specified by originalFromAppName
                    iccManager.getAuthDelegationClientListener().deliverData(authKey, originalFromAppName, true, 0, null);
                    IccManager.removeConnection(originalFromAppName);
                } else {
                    //Actual client is the one specified by fromApp
                    iccManager.getAuthDelegationClientListener().deliverData(authKey, appSpecificFromApp, true, 0, null);
                    IccManager.removeConnection(appSpecificFromApp);
                }
            } else {
                // V1 senders are addressed by fromApp as it is.
                iccManager.getAuthDelegationClientListener().deliverData(authKey, fromApp, true, 0, null);
                IccManager.removeConnection(fromApp);
            }
        }

        // Reached after any key delivery, so the delegation listener is told before the reauth
        // listener gets the final progress.
        if (null != reauthToken) {
            GTLog.DBGPRINTF(16, TAG, "processReauthResp(): Extracted data successfully\n");
            iccManager.getReauthClientListener().onProgress(reauthToken, reauthResultCode, reauthTypeCode);
        } else {
            iccManager.getReauthClientListener().onProgress("", ErrorUnknown, 0);
        }
    }
}
