/*
 * Receives callbacks from the Intune EMM library; AppKineticsBridgeManager registers it through
 * getInstance. It supplies an access token when MAM asks, falling back to the manager's static
 * token. After enrollment succeeds, it pushes the primary user's filtered app config to the bridge
 * library as CSR data, at once and again on each later config update. On AUTHORIZATION_NEEDED it
 * registers the token it holds and asks the manager for a new silent token.
 */
package com.garrobex.intune.bridge.appkinetics;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.emmlibrary.IntuneSDKStateListener;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigBase;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;

import java.util.List;
import java.util.Map;

/**
 * Provides event handling for Intune state changes.
 *
 */
public class IntuneStateListener implements IntuneSDKStateListener {
    private static final String TAG = "c";

    /**
     * Created on the first getInstance call.
     */
    private static IntuneStateListener instance = null;

    private String authToken;
    /**
     * Static, and set only when enrollment succeeds; until then app-config updates do not push CSR
     * data.
     */
    private static boolean enrolled = false;

    public static IntuneStateListener getInstance() {
        if (instance == null) {
            instance = new IntuneStateListener();
        }
        return instance;
    }


    /** Removes every entry that has no Token_Generation_Time key. */
    void removeEntriesWithoutToken(List<Map<String, String>> rawData) {
        // Same in-place filter as in the manager: only maps that hold a Token_Generation_Time key
        // stay.
        rawData.removeIf(entry -> !entry.containsKey("Token_Generation_Time"));
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        BBDAppKineticsBridgeLog.detail(TAG + ": setAuthToken: ");
        this.authToken = authToken;
    }

    /**
     * Mirrors the manager's updateCsrFromAppConfig but discards the library's reply. Without a
     * primary user it does nothing, and with no app config it only logs.
     */
    public void refreshCsrData() {
        BBDAppKineticsBridgeLog.detail(TAG + ": updateCSRData: ");
        MAMAppConfigManager appConfigManager = MAMComponents.get(MAMAppConfigManager.class);
        String primaryUser = MAMComponents.get(MAMUserInfo.class).getPrimaryUser();

        if (primaryUser != null) {
            MAMAppConfigBase appConfig = appConfigManager.getAppConfig(primaryUser);

            if (appConfig != null) {
                List<Map<String, String>> rawData = appConfig.getFullData();

                // Set the UPN for the BB library to pick up the currently logged in user.
                BBDAppKineticsBridgeLibrary.getInstance().setUPN(primaryUser);
                removeEntriesWithoutToken(rawData);
                BBDAppKineticsBridgeLibrary.getInstance().updateCSRData(rawData);
            } else {
                BBDAppKineticsBridgeLog.detail(TAG + ": updateCSRData: appConfig is null");
            }
        }
    }

    @Override
    public String onMAMAcquireToken() {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMAcquireToken");

        // Falls back only while no token is held; once a non-null token is stored, the same one is
        // returned on every later call.
        if (this.authToken == null) {
            BBDAppKineticsBridgeLog.detail(TAG + ": onMAMAcquireToken: possible policy update");
            // Can still be null if no silent authentication has succeeded yet.
            this.authToken = AppKineticsBridgeManager.getInstance().getAccessToken();
        }

        return this.authToken;
    }

    @Override
    public void onMAMAppConfigUpdate(MAMAppConfig mamAppConfig) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMAppConfigUpdate: ");
        // Updates that arrive before enrollment has succeeded are ignored.
        if (enrolled) {
            refreshCsrData();
        }
    }

    @Override
    public void onMAMAppPolicyUpdate() {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMAppPolicyUpdate: ");
    }

    @Override
    public void onMAMEnrollmentResult(MAMEnrollmentManager.Result result) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMEnrollmentResult: " + result);
        // Marks enrollment and pushes CSR data at once, so the first config does not wait for an
        // update event.
        if (result == MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED) {
            enrolled = true;
            refreshCsrData();
        } else if (result == MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED) {
            // The held token is registered first, then a new silent request starts; its callback
            // registers the newer token when it arrives.
            AppKineticsBridgeManager.getInstance().updateEnrollmentToken(this.authToken);
            AppKineticsBridgeManager.getInstance().acquireTokenSilently();
        }

    }

    @Override
    public void onMAMWipeReceived() {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMWipeReceived: ");
    }
}
