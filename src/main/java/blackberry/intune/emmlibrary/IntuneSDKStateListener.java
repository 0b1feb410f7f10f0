package blackberry.intune.emmlibrary;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;

/**
 * Callbacks relayed by IntuneSDKStateManager to every registered listener. A wipe is the last
 * event a listener gets before it is removed.
 */
public interface IntuneSDKStateListener {

    /*******************************************
     * Intune related.
     *******************************************/

    /**
     * Called when the app configuration has been refreshed.
     */
    void onMAMAppConfigUpdate(MAMAppConfig appConfig);

    /**
     * Called when the app policy has been refreshed.
     */
    void onMAMAppPolicyUpdate();

    /**
     * Called after a wipe or management removal has been handled.
     */
    void onMAMWipeReceived();

    /**
     * Returns a token for the MAM service, or null to let another listener provide it.
     */
    String onMAMAcquireToken();

    /**
     * Called with the result of a MAM enrollment.
     */
    void onMAMEnrollmentResult(MAMEnrollmentManager.Result result);

}
