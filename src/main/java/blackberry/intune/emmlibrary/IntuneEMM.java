/*
 * Process-wide entry point that rejects a null listener, logs build details, and passes the
 * listener to the SDK state manager, which then registers its receivers and authentication
 * callback. Callers get the single instance from getInstance and call initIntuneEMM with a
 * non-null listener before any SDK events reach them.
 */
package blackberry.intune.emmlibrary;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.emmlibrary.error.EMMLibraryInvalidListenerException;

public class IntuneEMM {


    private static IntuneEMM instance;
    private IntuneSDKStateListener stateListener;


    private IntuneEMM() {

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized IntuneEMM getInstance() {
        if (instance == null) {
            instance = new IntuneEMM();
        }
        return instance;
    }

    public String getVersion() {
        // A separate literal from the product version in BuildInfo, so the two can differ.
        return "2.0.0.8";
    }

    /**
     * Initialize library and hook into Intune Onboarding process.
     *
     * @param listener listener that receives Intune SDK events; must not be null
     */
    public void initIntuneEMM(IntuneSDKStateListener listener) throws EMMLibraryInvalidListenerException {

        BBDAppKineticsBridgeLog.detail("initIntuneEMM()");

        if (listener != null) {
            BBDAppKineticsBridgeLog.always(BuildInfo.getProductInfo());
            BBDAppKineticsBridgeLog.always(BuildInfo.getOriginId());

            // Stored before setup because setupSdkStateManager reads this field.
            stateListener = listener;
            setupSdkStateManager();
        } else {
            throw new EMMLibraryInvalidListenerException("Invalid IntuneSDKStateListener passed");
        }
    }

    /**
     * Setup Intune SDK State Manager
     */
    private void setupSdkStateManager() {
        // The listener is added before setup, so it is already in the set when the receivers are
        // registered.
        IntuneSDKStateManager.getInstance().addStateListener(stateListener);
        IntuneSDKStateManager.getInstance().setup();
    }
}
