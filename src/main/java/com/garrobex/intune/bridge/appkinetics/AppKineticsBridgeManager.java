/*
 * Runs as a single shared instance that starts the Intune EMM and AppKinetics bridge libraries
 * once, obtains an ADAL access token silently, and passes the Intune app config to the bridge
 * library as CSR data. setContext must be called before init or any method that reads resources or
 * preferences. The bridge library reports its states to onAppKineticsBridgeState, which queues
 * each one and delivers it to the registered BridgeStateListeners and as a local broadcast; the
 * queue is held until a listener exists. The token the silent request returns is kept in a static
 * field that IntuneStateListener reads back when MAM asks for a token.
 */
package com.garrobex.intune.bridge.appkinetics;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeListener;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.appkineticsbridgelibrary.error.BBDAppKineticsInvalidContextException;
import blackberry.intune.appkineticsbridgelibrary.error.BBDAppKineticsListenerException;
import blackberry.intune.emmlibrary.IntuneEMM;
import blackberry.intune.emmlibrary.error.EMMLibraryInvalidListenerException;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigBase;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Manages the intialisation of the BB Dynamics library.
 *
 * There is a small amount of housework which we must do to manage BB Dynamics library.
 *
 * We init the library when we can.
 * We need to make sure we pass the CSR data.
 */
public class AppKineticsBridgeManager implements BBDAppKineticsBridgeListener {

    /**
     * Action of the local broadcast sent for each dispatched state; the state travels in the
     * "APP_KINETICS_STATE" extra.
     */
    public static final String STATE_ACTION = "com.garrobex.intune.bridge.j.d";
    private static AppKineticsBridgeManager instance;
    private static final String TAG = "d";

    /**
     * Set through setContext; init, acquireTokenSilently, applyNocOverride, updateEnrollmentToken,
     * dispatchPendingStates and the auth callback all dereference it, so it must be set before any
     * of them run.
     */
    private Context context;
    /**
     * The first init call clears it, so the EMM and bridge libraries are initialised once; every
     * later init only reapplies the NOC override.
     */
    private boolean needsInit = true;
    /**
     * Stays true until the first bridge state arrives, so the version line is logged once per
     * instance.
     */
    private boolean firstStateEvent = true;
    /**
     * Static so that IntuneStateListener can read the token through getAccessToken; only the auth
     * callback's onSuccess writes it.
     */
    private static String accessToken;
    private List<BridgeStateListener> listeners = new ArrayList<>();
    /**
     * Holds states in arrival order until dispatchPendingStates finds at least one listener to
     * drain them to.
     */
    private Queue<BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState> pendingStates = new LinkedList<>();

    /**
     * Updated by updateCsrFromAppConfig from the library's reply, and set to Success when the
     * Ready state arrives.
     */
    private BBDAppKineticsBridgeLibrary.csrUpdateStatus csrStatus = BBDAppKineticsBridgeLibrary.csrUpdateStatus.Error_NotInitialised;

    private AppKineticsBridgeManager() {
    }

    /**
     * Synchronized like dispatchPendingStates and addListener, so no state is added while the
     * queue is being drained.
     */
    private synchronized void enqueueState(BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state) {
        pendingStates.add(state);
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Errors are only logged; a usable result is stored in the static token field and registered
     * with the MAM enrollment manager.
     */
    private AuthenticationCallback<AuthenticationResult> createAuthCallback() {
        return new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onError(final Exception exception) {
                BBDAppKineticsBridgeLog.detail(TAG + ": onError: " + exception);

                // Only an AuthenticationException carries an ADAL error code, so the code is
                // logged just for that type.
                if (exception instanceof AuthenticationException) {
                    AuthenticationException ex = (AuthenticationException) exception;
                    BBDAppKineticsBridgeLog.detail(TAG + ": onError: " + ex.getCode());
                }
            }

            @Override
            public void onSuccess(final AuthenticationResult result) {
                // A result counts only when it is non-null, its access token is non-empty and its
                // status is Succeeded; anything else is logged and dropped.
                if ((result == null) || TextUtils.isEmpty(result.getAccessToken()) || (!(result.getStatus() == AuthenticationResult.AuthenticationStatus.Succeeded))) {
                    BBDAppKineticsBridgeLog.detail(TAG + ": onSuccess: silent auth failed");

                } else {

                    BBDAppKineticsBridgeLog.detail(TAG + ": onSuccess: successfully authenticated");
                    // Must run before the check below, which reads back the static field that this
                    // sets.
                    setAccessToken(result.getAccessToken());

                    if (getAccessToken() != null) {

                        BBDAppKineticsBridgeLog.detail(TAG + ": onSuccess: successfully authenticated: ");
                        // The same resource id that acquireTokenSilently requested the token for.
                        String resource = context.getResources().getString(R.string.intune_resource);
                        MAMEnrollmentManager mgr = MAMComponents.get(MAMEnrollmentManager.class);
                        // Registers the token under the identifiers from the result's user info,
                        // not the stored user id that updateEnrollmentToken uses.
                        mgr.updateToken(result.getUserInfo().getDisplayableId(), result.getUserInfo().getUserId(), resource, result.getAccessToken());

                    }

                }
            }
        };
    }


    /**
     * Synchronized, so two threads calling it at once cannot create two instances.
     */
    public static synchronized AppKineticsBridgeManager getInstance() {
        if (AppKineticsBridgeManager.instance == null) {
            AppKineticsBridgeManager.instance = new AppKineticsBridgeManager();
        }
        return AppKineticsBridgeManager.instance;
    }

    private String getPrimaryUser() {
        return MAMComponents.get(MAMUserInfo.class).getPrimaryUser();
    }

    private void initIntuneEmm() {
        try {
            // Registers the IntuneStateListener singleton as the EMM callback; an invalid-listener
            // error is logged and init goes on to the bridge library.
            IntuneEMM.getInstance().initIntuneEMM(IntuneStateListener.getInstance());
        } catch (EMMLibraryInvalidListenerException ex) {
            BBDAppKineticsBridgeLog.detail(TAG + ": init: " + ex);
        }
    }

    private void initBridgeLibrary() {
        try {
            // Passes this manager as the listener, so every bridge state comes back through
            // onAppKineticsBridgeState.
            BBDAppKineticsBridgeLibrary.getInstance().initialise(this.context, this);
        } catch (BBDAppKineticsListenerException ex) {
            BBDAppKineticsBridgeLog.detail(TAG + ": init: " + ex);
        } catch (BBDAppKineticsInvalidContextException ex) {
            BBDAppKineticsBridgeLog.detail(TAG + ": init: " + ex);
        }
    }

    /**
     * States stay queued when there are no listeners, and addListener flushes them later. Each
     * polled state goes to every listener in registration order and then out as one local
     * broadcast, before the next state is polled.
     */
    private synchronized void dispatchPendingStates() {
        if (this.listeners.isEmpty()) {
            // No listeners, so return.
            return;
        }

        // Deliver every queued state.
        while (!pendingStates.isEmpty()) {
            BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state = this.pendingStates.poll();
            for (BridgeStateListener listener : this.listeners) {
                listener.onBridgeStateChanged(state);
            }

            // Also broadcast the state as an intent.
            Intent intent = new Intent(STATE_ACTION);
            intent.putExtra("APP_KINETICS_STATE", state);

            // The broadcast stays inside this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void setAccessToken(final String token) {
        accessToken = token;
    }

    /**
     * Does nothing when no user id is stored; otherwise it asks ADAL for a token without UI, and
     * the result arrives in createAuthCallback. IntuneStateListener also calls this on
     * AUTHORIZATION_NEEDED.
     */
    void acquireTokenSilently() {
        String upn = PrefsHelper.getUserId(this.context);
        if (!TextUtils.isEmpty(upn)) {
            String authority = context.getResources().getString(R.string.intune_authority);
            String clientId = context.getResources().getString(R.string.intune_client_id);
            String resource = context.getResources().getString(R.string.intune_resource);

            // The false argument turns off ADAL's authority validation for this context.
            new AuthenticationContext(context, authority, false).acquireTokenSilentAsync(resource, clientId, upn, createAuthCallback());
        }
    }

    /** Removes every entry that has no Token_Generation_Time key. */
    void removeEntriesWithoutToken(List<Map<String, String>> rawData) {
        // Changes the given list in place, so it must be mutable; for example
        // [{Token_Generation_Time=t, a=1}, {b=2}] becomes [{Token_Generation_Time=t, a=1}], and an
        // empty list stays empty.
        rawData.removeIf(entry -> !entry.containsKey("Token_Generation_Time"));
    }



    public BBDAppKineticsBridgeLibrary.csrUpdateStatus getCsrStatus() {
        return csrStatus;
    }

    public void init() {
        // Runs on every call, whether or not the libraries have been initialised.
        BBDAppKineticsBridgeLog.detail(TAG + String.format(": init: %s", this.needsInit));

        // Read before the libraries start, so the check below sees the stored user as it was
        // before this init.
        String upn = PrefsHelper.getUserId(this.context);

        // Use the broker unless the resources say to skip it.
        AuthenticationSettings.INSTANCE.setUseBroker(!this.context.getResources().getBoolean(R.bool.skip_broker));

        // Started on every init call, not only the first, so each call requests a fresh token if a
        // user is stored.
        acquireTokenSilently();

        if (this.needsInit) {
            // Cleared before the libraries start, so a second init call never starts them again,
            // even when the first start logged an exception.
            this.needsInit = false;

            initIntuneEmm();
            initBridgeLibrary();

            // A MAM primary user with no stored user id means the account is unregistered; if both
            // are empty or both are set, nothing happens.
            if (TextUtils.isEmpty(upn) && !TextUtils.isEmpty(getPrimaryUser())) {
                // No stored user, but an account is signed in: unregister it.
                BridgeUtils.unregisterAccount();
            }

        } else {
            // On later calls only the NOC override from preferences is reapplied.
            applyNocOverride();
        }
    }

    @Override
    public void onAppKineticsBridgeState(BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onAppKineticsBridgeState: " + state);

        // The version line combines version strings and numbers written in the code with versions
        // read from the resources and from both libraries.
        if (this.firstStateEvent) {
            this.firstStateEvent = false;
            BBDAppKineticsBridgeLog.detail(TAG + String.format(
                    Locale.US,
                    ": onAppKineticsBridgeState: BRIDGE client version: %s.%s | BB Dynamics BRIDGE SDK version: %s | BB Inutne EMM SDK version: %s | MS IntuneMAM SDK version: %d.%d.%d | MS ADAL SDK version: %s",
                    "3.7.1",
                    context.getString(R.string.build_number),
                    BBDAppKineticsBridgeLibrary.getInstance().getVersion(),
                    IntuneEMM.getInstance().getVersion(),
                    9,
                    0,
                    0,
                    "1.15.0"));
        }

        // Enqueue the new state.
        enqueueState(state);

        // Dispatch any pending events.
        dispatchPendingStates();

        // The library asks for certificate data, so the CSR entries are read from the app config
        // now; this runs after the state has already been dispatched.
        if (state == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_CertificateDataRequired) {
            updateCsrFromAppConfig();

        } else if (state == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready) {
            // Read directly here; this can be null when no MAM user is signed in.
            String primaryUser = MAMComponents.get(MAMUserInfo.class).getPrimaryUser();

            if (primaryUser != null) {
                // Set the UPN for the BB library to pick up the currently logged in user.
                BBDAppKineticsBridgeLibrary.getInstance().setUPN(primaryUser);
                BBDAppKineticsBridgeLog.detail(TAG + ": onAppKineticsBridgeState: " + MAMPolicyManager.getPolicy().toString() + BridgeUtils.getSaveLocationSummary(primaryUser));
            } else {
                BBDAppKineticsBridgeLog.detail(TAG + ": onAppKineticsBridgeState: primaryUser is null");
            }

            // Set to Success whether or not a primary user was found.
            this.csrStatus = BBDAppKineticsBridgeLibrary.csrUpdateStatus.Success;
        }

    }

    /**
     * A null listener is ignored, and removing a listener that was never added changes nothing.
     */
    public synchronized void removeListener(BridgeStateListener listener) {
        BBDAppKineticsBridgeLog.detail(TAG + ": removeListener: ");

        if (listener == null) {
            return;
        }

        this.listeners.remove(listener);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null listener is ignored and a duplicate is not added twice.
     */
    public synchronized void addListener(BridgeStateListener listener) {
        BBDAppKineticsBridgeLog.detail(TAG + ": setListener: " + listener);
        if (listener == null) {
            return;
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

        // Sends the states that arrived before any listener was registered; with nothing queued,
        // nothing is sent.
        dispatchPendingStates();
    }

    /**
     * Sets csrStatus to the library's reply, or to Error_NotInitialised when there is no primary
     * user or no app config for that user.
     */
    public void updateCsrFromAppConfig() {

        MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);

        // Only continue when a user is signed in.
        String primaryUser = userInfo.getPrimaryUser();
        if (primaryUser != null) {
            MAMAppConfigManager appConfigManager = MAMComponents.get(MAMAppConfigManager.class);
            MAMAppConfigBase mamAppConfig = appConfigManager.getAppConfig(primaryUser);

            if (mamAppConfig != null) {
                // The list of key/value maps in the app config; removeEntriesWithoutToken below
                // changes it in place.
                List<Map<String, String>> rawData = mamAppConfig.getFullData();

                // Set the UPN for the BB library to pick up the currently logged in user.
                BBDAppKineticsBridgeLibrary.getInstance().setUPN(primaryUser);

                // Runs after setUPN, so the library already has the user when updateCSRData
                // receives the filtered entries.
                removeEntriesWithoutToken(rawData);
                // The library's reply is kept here so getCsrStatus can return it.
                csrStatus = BBDAppKineticsBridgeLibrary.getInstance().updateCSRData(rawData);

            } else {
                csrStatus = BBDAppKineticsBridgeLibrary.csrUpdateStatus.Error_NotInitialised;
            }
        } else {
            csrStatus = BBDAppKineticsBridgeLibrary.csrUpdateStatus.Error_NotInitialised;
        }

        BBDAppKineticsBridgeLog.detail(TAG + ": setMAMConfigData(): " + csrStatus);
    }

    /**
     * A stored value of null or "none" leaves the library's NOC setting unchanged; any other
     * string is passed on as is.
     */
    public void applyNocOverride() {
        String nocOverride = PrefsHelper.getNocOverride(this.context);

        if (nocOverride != null && !nocOverride.equals("none")) {
            BBDAppKineticsBridgeLog.detail(TAG + ": init: " + nocOverride);

            BBDAppKineticsBridgeLibrary.getInstance().setNOCOverride(nocOverride);
        }
    }


    /**
     * Registers the token for the MAM primary user and the stored user id rather than for the
     * values of an authentication result; authToken may be null.
     */
    void updateEnrollmentToken(String authToken) {

        // The user comes from the MAM primary user and the id from preferences; either one can be
        // null if nothing is stored.
        String upn = getPrimaryUser();
        String userId = PrefsHelper.getUserId(this.context);
        String resource = context.getResources().getString(R.string.intune_resource);

        MAMEnrollmentManager mgr = MAMComponents.get(MAMEnrollmentManager.class);
        // authToken is passed on as given, including null.
        mgr.updateToken(upn, userId, resource, authToken);
    }
}
