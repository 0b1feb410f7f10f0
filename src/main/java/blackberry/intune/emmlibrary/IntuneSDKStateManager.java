package blackberry.intune.emmlibrary;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.HashSet;
import java.util.Set;

/**
 * Relays Intune SDK notifications and token requests to registered listeners. A listener must be
 * added before setup so it receives the earliest events.
 */
public class IntuneSDKStateManager {
    private static IntuneSDKStateManager instance;
    AuthCallback authCallback;
    EnrollmentReceiver enrollmentReceiver;
    AppConfigReceiver appConfigReceiver;
    AppPolicyReceiver appPolicyReceiver;
    WipeUserDataReceiver wipeReceiver;
    ManagementRemovedReceiver managementRemovedReceiver;
    /**
     * HashSet ignores repeat adds, so a listener added twice is notified once. Iteration order is
     * unspecified.
     */
    Set<IntuneSDKStateListener> listeners = new HashSet<IntuneSDKStateListener>();

    private IntuneSDKStateManager() {

    }

    /**
     * Gets the singleton IntuneSDKStateManager instance.
     *
     * @return The singleton IntuneSDKStateManager instance.
     */
    public static IntuneSDKStateManager getInstance() {
        // Not synchronized, unlike IntuneEMM.getInstance.
        if (instance == null) {
            instance = new IntuneSDKStateManager();
        }
        return instance;
    }

    /**
     * Adds an IntuneSDKStateListener to the manager. All instances of
     * IntuneSDKStateListener will be notified of events broadcasted by
     * the Intune SDK.
     *
     * @param listener the listener to add
     */
    public void addStateListener(IntuneSDKStateListener listener) {
        // Null is not filtered here. IntuneEMM rejects null before calling this.
        listeners.add(listener);
    }

    /**
     * Creates and registers the internal Intune receivers and the authentication callback.
     */
    public void setup() {

        BBDAppKineticsBridgeLog.detail("setup()");

        // Each call builds new receiver objects and registers them under the types below.
        enrollmentReceiver = new EnrollmentReceiver();
        authCallback = new AuthCallback();
        appConfigReceiver = new AppConfigReceiver();
        appPolicyReceiver = new AppPolicyReceiver();
        wipeReceiver = new WipeUserDataReceiver();
        managementRemovedReceiver = new ManagementRemovedReceiver();

        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(enrollmentReceiver, MAMNotificationType.MAM_ENROLLMENT_RESULT);
        MAMComponents.get(MAMEnrollmentManager.class).registerAuthenticationCallback(authCallback);
        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(appConfigReceiver, MAMNotificationType.REFRESH_APP_CONFIG);
        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(appPolicyReceiver, MAMNotificationType.REFRESH_POLICY);
        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(wipeReceiver, MAMNotificationType.WIPE_USER_DATA);
        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(managementRemovedReceiver, MAMNotificationType.MANAGEMENT_REMOVED);
    }


    /**
     * Config lookups use the primary user only.
     */
    private String getPrimaryUserId() {
        final MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);
        return userInfo.getPrimaryUser();
    }

    /**
     * Handles the wipe request and notifies SDK consumers.
     */
    private void handleWipe() {
        // Order: wipe data, unenroll the primary user, notify listeners, then drop them. After
        // clearing, later events reach no one until a listener is added again.
        BBDAppKineticsBridgeLog.detail("handleWipe()");

        //Perform wipe operation
        BBDAppKineticsBridgeLibrary.getInstance().wipe();

        //Un-enroll the primary user
        MAMComponents.get(MAMEnrollmentManager.class).unregisterAccountForMAM(MAMComponents.get(MAMUserInfo.class).getPrimaryUser());

        //Notify the listeners of the wipe, then remove them
        for (IntuneSDKStateListener listener : listeners) {
            listener.onMAMWipeReceived();
        }
        // Runs after the loop because clearing a HashSet while iterating it would throw
        // ConcurrentModificationException.
        listeners.clear();
    }

    /**
     * A wrapper class for MAMEnrollmentReceiver. Acts as an intermediary between
     * the SDK and its consumers and broadcasts the enrollment result.
     */
    class EnrollmentReceiver implements MAMNotificationReceiver {
        @Override
        public boolean onReceive(MAMNotification notification) {
            BBDAppKineticsBridgeLog.detail("MAMAppEnrollmentReceiver::onReceive()");
            // The cast holds only because this receiver is registered solely for
            // MAM_ENROLLMENT_RESULT.
            MAMEnrollmentNotification enrollNotification = (MAMEnrollmentNotification) notification;
            final MAMEnrollmentManager.Result result = enrollNotification.getEnrollmentResult();

            for (IntuneSDKStateListener listener : listeners) {
                listener.onMAMEnrollmentResult(result);
            }

            // Every listener gets the result, but handling is reported successful to the SDK only
            // when enrollment succeeded.
            return (MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED == result);
        }
    }

    /**
     * Handles the refresh app configuration request and notifies SDK consumers.
     */
    class AppConfigReceiver implements MAMNotificationReceiver {
        @Override
        public boolean onReceive(MAMNotification notification) {
            BBDAppKineticsBridgeLog.detail("MAMAppConfigReceiver::onReceive()");
            final MAMAppConfigManager mamAppConfigManager = MAMComponents.get(MAMAppConfigManager.class);
            // All listeners receive the same config object.
            final MAMAppConfig mamAppConfig = mamAppConfigManager.getAppConfig(getPrimaryUserId());

            for (IntuneSDKStateListener listener : listeners) {
                listener.onMAMAppConfigUpdate(mamAppConfig);
            }

            return true;
        }
    }

    /**
     * Handles the authentication callback request by asking the listeners for a token.
     */
    class AuthCallback implements MAMServiceAuthenticationCallback {
        @Override
        public String acquireToken(String upn, String aadId, String resourceId) {
            BBDAppKineticsBridgeLog.detail("IntuneSDKAuthenticationCallBack::acquireToken()");
            String token = null;
            for (IntuneSDKStateListener listener : listeners) {
                // The first non-null token wins. Because HashSet order is unspecified, which
                // listener wins is not fixed. Returns null when there are no listeners or all
                // return null.
                token = listener.onMAMAcquireToken();
                if (token != null) {
                    break;
                }
            }
            return token;
        }
    }

    /**
     * Handles the refresh app policy request and notifies SDK consumers.
     */
    class AppPolicyReceiver implements MAMNotificationReceiver {
        @Override
        public boolean onReceive(MAMNotification notification) {
            BBDAppKineticsBridgeLog.detail("MAMAppPolicyReceiver::onReceive()");
            for (IntuneSDKStateListener listener : listeners) {
                listener.onMAMAppPolicyUpdate();
            }
            return true;
        }
    }


    /**
     * Handles the wipe request and notifies SDK consumers.
     */
    class WipeUserDataReceiver implements MAMNotificationReceiver {
        @Override
        public boolean onReceive(MAMNotification notification) {
            BBDAppKineticsBridgeLog.detail("MAMWipeUserDataReceiver::onReceive()");
            //Send to centralized wipe handler.
            handleWipe();
            return true;
        }
    }

    /**
     * Handles removal of management the same way as a wipe request.
     */
    class ManagementRemovedReceiver implements MAMNotificationReceiver {
        @Override
        public boolean onReceive(MAMNotification notification) {
            BBDAppKineticsBridgeLog.detail("MAMManagementRemovedReceiver::onReceive()");
            //Send to centralized wipe handler.
            handleWipe();
            return true;
        }
    }


}
