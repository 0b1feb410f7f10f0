package blackberry.intune.appkineticsbridgelibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import blackberry.intune.appkineticsbridgelibrary.backgrounddetection.BBDBackgroundDetector;
import blackberry.intune.appkineticsbridgelibrary.error.BBDAppKineticsAllowBackupError;
import blackberry.intune.appkineticsbridgelibrary.error.BBDAppKineticsInvalidContextException;
import blackberry.intune.appkineticsbridgelibrary.error.BBDAppKineticsListenerException;
import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCControl;
import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCStateManager;
import blackberry.intune.appkineticsbridgelibrary.icc.GTDeviceInfo;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import app.context.ContextHolder;
import app.activation.IccErrorHandler;
import container.ContainerManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Process-wide bridge to the native AppKinetics library, reached only through getInstance(). The
 * activation state moves UnInitialised -> Initialising (initialise) -> UnActivated (native state 0
 * or any error code) -> Activating (accepted updateCSRData) -> Done (Ready). Error codes move it
 * from Activating or Done back to UnActivated, which allows another CSR attempt.
 */
public class BBDAppKineticsBridgeLibrary implements BBDDeviceIDCallback {
    private native String nativeVersion();
    private native void ndkInit(String logLevels);
    private native void nativeDelegateOverride(String delegateOverride);
    private native void nativeInitialise();
    private native void nativeWipe();
    private native void nativeNOCOverride(String NOCOverride);
    private native void nativeSetUPN(String userName);
    private static native void nativeSetupDeviceInfo();
    private native boolean nativeUpdateCSRData(String token1, String token2, String deploymentO, String deploymentOU, String deploymentL, String deploymentC, String deploymentST, String tokenGenerationTime);

    private final static String TAG = "BBDAppKineticsBridgeLibrary";


    // Values used to parse GT Deployment File
    private final static String CSR_Token1 = "Token1";
    private final static String CSR_Token2 = "Token2";
    private final static String CSR_O = "Deployment_O";
    private final static String CSR_OU = "Deployment_OU";
    private final static String CSR_L = "Deployment_L";
    private final static String CSR_C = "Deployment_C";
    private final static String CSR_ST = "Deployment_ST";
    private final static String CSR_GenerationTime = "Token_Generation_Time";

    public enum csrUpdateStatus{
        Error_NotInitialised,       //CSR update done before initialise
        Error_InBackground,         // Attempted to do a CSR update when the applicaton isnt in the foreground
        Error_InvalidData,          //Invalid data supplied from application
        Error_InProgress,           // A request to created a CSR was received at a time when the library was still activating.
        Success                     // CSR created
    }

    public enum BBDAppKineticsLibraryActivationState {
        UnInitialised,              // Library has not yet been successfully initialised
        Initialising,               // Initialise successful, waiting on device id be created
        UnActivated,                // Library initialised and registered with GDKID, Waiting for monitorService
        Activating,                 // Library initialised, monitorService called, no further calls allowed until flow
                                    // leaves "Activating" state.
        Done                        // Library Initialised and MonitorService processed
    }

     private BBDAppKineticsBridgeLibrary() {
        _activationState = BBDAppKineticsLibraryActivationState.UnInitialised;
    }

     /**
      * Static synchronized so that two threads racing on the first call cannot each create an
      * instance.
      */
     public synchronized static BBDAppKineticsBridgeLibrary getInstance() {
        if (_instance == null) {
            _instance = new BBDAppKineticsBridgeLibrary();
        }

        return _instance;
    }

    /**
     * The getVersion method returns the version number of the AppKinetics library.<br><br>
     * <b><u>Note:</u></b> This method can be called before the Library is initialised
     * <br><pre>
     * <b>public static void getMyAppKineticsversion() {</b>
     *         String version = BBDAppKineticsBridgeLibrary.getInstance().getVersion();
     *         Log.v("APP", "Application Kinetics version: " + version);
     * }
     * </pre>
     * @return Returns a String that represents the version of the AppKinetics library.<br><br> Null will be returned if initialise has not been called.
     */
    public String getVersion() {
        // The native library is loaded only inside initialise. Before that, calling a native
        // method would throw UnsatisfiedLinkError, so null is returned instead.
        if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            return null;
        return nativeVersion();
    }

    /**
     * The getBaseContext method allows access to the base ContextWrapper view for use elsewhere.
     *
     * @return the base ContextWrapper view
     */
    public Context getBaseContext() {
        return _baseContextForDynamics;
    }

    /**
     * The initialise method initialises the Application Kinetics library.<br><br>
     * The initialise method should be called as early as possible in your apps code.
     * Application Kinetics callbacks are sent back to the application through the {@link
     * BBDAppKineticsBridgeListener BBDAppKineticsBridgeListener}.  It needs to be implemented at top the level of your application.
     * <br>
     * <pre>
     * <b>public class BBDRootActivity extends Activity implements BBDAppKineticsBridgeListener {</b>
     *     private void  initApplicationKinetics() {
     *          BBDAppKineticsBridgeLibrary.getInstance().initialise(this,this);
     *     }
     *
     *     &#064;Override
     *     protected void onCreate(Bundle savedInstanceState) {
     *         super.onCreate(savedInstanceState);
     *         initApplicationKinetics();
     *     }
     * }
     * </pre>
     * @param appContext The Android context of the application.
     * @param listener The Application class which implements the BBDAppKineticsBridgeListener interface.
     * @throws BBDAppKineticsInvalidContextException Thrown if the appContext argument is null .
     * @throws BBDAppKineticsAllowBackupError Thrown if android:allowBackup
     * in the application's Manifest file is set to true
     * @throws BBDAppKineticsListenerException Thrown of the listener argument is null.
     */
    public void initialise(Context appContext, BBDAppKineticsBridgeListener listener) throws BBDAppKineticsAllowBackupError, BBDAppKineticsInvalidContextException, BBDAppKineticsListenerException
    {
        // The whole setup runs under the instance lock and only from UnInitialised, so later calls
        // do nothing. If any step throws, the state stays UnInitialised and the next call repeats
        // the full setup.
        synchronized (this) {
            if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            {
                // The listener is checked before the context, so a call with both arguments null
                // reports the listener exception.
                if (listener == null) {
                    throw new BBDAppKineticsListenerException("null argument. initialise() must be called with a valid listener");
                }

                if (appContext == null) {
                    throw new BBDAppKineticsInvalidContextException("null argument. initialise() must be called with a valid context");
                }

                _baseContextForDynamics = appContext;
                _listener = listener;

                // This must come before isAndroidAllowBackupSet, which reads the context back from
                // ContextHolder rather than taking it as an argument.
                ContextHolder.getInstance().setContext(_baseContextForDynamics);
                BBDBackgroundDetector.initialize();

                String logFilters = "";

                try {
                    // This must run before ndkInit and before any other native method in this
                    // class.
                    System.loadLibrary("appkineticsbridge_shared");
                } catch (UnsatisfiedLinkError  e) {
                    throw new RuntimeException("cannot load library", e);
                }

                //
                // Read out the name of the application.
                //
                try {
                    PackageManager packageManager = appContext.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);

                    CharSequence appName = applicationInfo.loadLabel(packageManager);
                    if (appName != null) appName.toString();

                    //
                    // Read out the module name from meta-data
                    //
                    Bundle bundle = applicationInfo.metaData;

                    // A missing bundle, key or value gives an empty filter string for ndkInit. The
                    // meta-data value is cast to String, so it must be declared as a string.
                    if (bundle != null) logFilters = (String)bundle.get("BBD_CONSOLE_LOGGER_FILTERS");
                    if (logFilters == null || logFilters.length() == 0 ) logFilters = "";

                }
                catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException("cannot load meta data", e);
                }

                //Set up Native Logging
                ndkInit(logFilters);

                // The check runs after native logging is set up, so its failure can be logged. It
                // runs before device ID and I/CC start, so a rejected app starts neither.
                if (isAndroidAllowBackupSet()) {
                    throw new BBDAppKineticsAllowBackupError("FLAG_ALLOW_BACKUP is set to true in the application Manifest,this isn't allowed");
                }

                // Initialise GDevice Information
                initDeviceID();

                // Initialise I/CC
                try {
                    // An I/CC failure is passed to IccErrorHandler and does not stop initialise;
                    // the state still advances.
                    BBDICCControl.getInstance().initICC();
                } catch (Exception e) {
                    IccErrorHandler.handle(e);
                }
                // The state stays Initialising until the native side reports
                // CertificateDataRequired. updateCSRData refuses work until then. A state the
                // native side reported during the steps above is kept.
                if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
                    _activationState = BBDAppKineticsLibraryActivationState.Initialising;
            }
        }
    }
    /**
     * getNOCOverride This API is used to retrieve the current NOC Override value.  It can be NULL
     *
     */
    public String getNOCOverride() {
        return _nocOverride;
    }

    /**
     * getLibraryActivationState This API is used to retrive the current activationState
     *
     */
    public BBDAppKineticsLibraryActivationState getLibraryActivationState( ) {
        synchronized(this){
            return _activationState;
        }
    }
    /**
     * The onDeviceID method is the callback for GTDeviceInfo.getInstance().initialize(context, this)
     * @param id This is the Good Device ID
     */
    @Override
    public void onDeviceID(String id) {
        // Called back by GTDeviceInfo once the device ID exists, so native initialisation never
        // starts before that. The ContainerManager instance is obtained first so it exists before
        // nativeInitialise runs.
        GTLog.DBGPRINTF(16, TAG, "onDeviceID() GDKID value:" + id + "\n");
        ContainerManager.getInstance();
        nativeInitialise();
    }

    /**
     * The enum holds the states in which the Application Kinetics Library can be in.
     * <pre>
     * {@code
     *   switch (state) {
     *      case BBDAppKineticsLibrary_Progress_CertificateDataRequired:
     *          break;
     *     case BBDAppKineticsLibrary_Progress_RequestingActivationDelegate:
     *          onStateUpdate( "BBDAppKineticsLibrary_Progress_RequestingActivationDelegate");
     *          break;
     *      case BBDAppKineticsLibrary_Progress_RequestingCertificate:
     *          onStateUpdate( "BBDAppKineticsLibrary_Progress_RequestingCertificate");
     *          break;
     *      case BBDAppKineticsLibrary_Progress_RegisteringServices:
     *          onStateUpdate("BBDAppKineticsLibrary_Progress_RegisteringServices");
     *          break;
     * 		case BBDAppKineticsLibrary_Progress_Ready:
     *          onStateUpdate("BBDAppKineticsLibrary_Progress_Ready");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_CSRNoDelegates:
     * 			onStateUpdate("BBDAppKineticsLibrary_Error_CSRNoDelegates");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_CSRAppNotAllowed:
     * 			onStateUpdate("BBDAppKineticsLibrary_Error_CSRAppNotAllowed");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_CSRTokenMatchFailure:
     * 			onStateUpdate("BBDAppKineticsLibrary_Error_CSRTokenMatchFailure");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_CSRUserCancelled:
     * 			onStateUpdate("BBDAppKineticsLibrary_Error_CSRUserCancelled");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_CSROther:
     * 			onStateUpdate("BBDAppKineticsLibrary_Error_CSROther");
     * 			break;
     * 		case BBDAppKineticsLibrary_Error_NetworkFailure:
     * 			onStateUpdate( "BBDAppKineticsLibrary_Error_NetworkFailure");
     * 			break;
     * 		case BBDAppKineticsLibrary_Notification_ServiceUpdate:
     *          onStateUpdate("BBDAppKineticsLibrary_Notification_ServiceUpdate");
     *          break;
     * }
     * }
     * </pre>
     */
    public enum BBDAppKineticsLibraryState {
        /**
         * The numeric values must match the codes the native library passes to onStateChanged.
         * bridgeStateInRange relies on them being contiguous from 0 to 11.
         */
        BBDAppKineticsLibrary_Progress_CertificateDataRequired(0),              /** Library has been initialised. We are waiting for delegates.
         *  monitorService must be called with certificate data for processing to continue.
         */

        BBDAppKineticsLibrary_Progress_RequestingActivationDelegate(1),         /** A delegate has arrived and is processing the CSR data received in monitorService*/

        BBDAppKineticsLibrary_Progress_RequestingCertificate(2),                /** Delegate processed. Certificate arrived and successfully used. Library is now activating*/
        BBDAppKineticsLibrary_Progress_RegisteringServices(3),                  /** The library is decrypting and checking database services*/
        BBDAppKineticsLibrary_Progress_Ready(4),                                /** The Library is initialised and active and ready for use.*/

        BBDAppKineticsLibrary_Error_CSRNoDelegates(5),                          /** CSR Processing error. There are no App Plugins installed*/
        BBDAppKineticsLibrary_Error_CSRAppNotAllowed(6),                        /** CSR Processing error. This app is not allowed to connect to the back end production servers*/
        BBDAppKineticsLibrary_Error_CSRTokenMatchFailure(7),                    /** CSR Processing error. Token check failure*/
        BBDAppKineticsLibrary_Error_CSRUserCancelled(8),                        /** CSR Processing error. App Plugin UI cancelled by user*/
        BBDAppKineticsLibrary_Error_CSROther(9),                                /** Certificate processing error  see console for further details*/
        BBDAppKineticsLibrary_Error_NetworkFailure(10),                         /** Network Connection Error*/
        BBDAppKineticsLibrary_Notification_ServiceUpdate(11);                   /** Library has detected an update to app server configuration and has requested new services*/

        private int value;

        /**
         * Keys are autoboxed Integers, filled once from values() in the static block below.
         */
        private static Map map = new HashMap<>();

        private BBDAppKineticsLibraryState(int value) {
            this.value = value;
        }

        static {
            for (BBDAppKineticsLibraryState stateEnum : BBDAppKineticsLibraryState.values()) {
                map.put(stateEnum.value, stateEnum);
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * This overloads Enum.valueOf(String). It returns null for any int outside the map, which
         * is why callers first pass codes through bridgeStateInRange.
         */
        public static BBDAppKineticsLibraryState valueOf(int value) {
            return (BBDAppKineticsLibraryState) map.get(value);
        }
    }

    /**
     * CertificateDataRequired and every error return the library to UnActivated, so that
     * monitorService or updateCSRData can run again. RequestingActivationDelegate,
     * RequestingCertificate, RegisteringServices and ServiceUpdate leave the state unchanged.
     * It runs under the instance lock, so a state from the native thread lands after a running
     * updateCSRData has set Activating.
     */
    private synchronized void updateActivationState(BBDAppKineticsLibraryState  state) {
        switch (state){
            case BBDAppKineticsLibrary_Progress_CertificateDataRequired:
                _activationState = BBDAppKineticsLibraryActivationState.UnActivated;
                break;
            case BBDAppKineticsLibrary_Progress_Ready:
                _activationState = BBDAppKineticsLibraryActivationState.Done;
                break;
            case BBDAppKineticsLibrary_Error_CSRNoDelegates:
            case BBDAppKineticsLibrary_Error_CSRAppNotAllowed:
            case BBDAppKineticsLibrary_Error_CSRTokenMatchFailure:
            case BBDAppKineticsLibrary_Error_CSRUserCancelled:
            case BBDAppKineticsLibrary_Error_CSROther:
            case BBDAppKineticsLibrary_Error_NetworkFailure:
                _activationState = BBDAppKineticsLibraryActivationState.UnActivated;
                break;
            default:
         }
    }
    /**
     * onStateChanged is called from the Native Library when changes in state occur.
     * @param stateCode The state code of the state in which the Application Kinetics library enters.  See {@link BBDAppKineticsLibraryState BBDAppKineticsLibraryState} for possible enum values.
     *
     * <br><br>
     * <b><u>Note:</u></b> BBDICCStateManager.getInstance().onReady() is used to inform BBD_Internal that the BBDAppKineticBridgeLibrary is ready
     */

    protected void onStateChanged(int stateCode) {
        GTLog.DBGPRINTF(16, TAG, "onStateChanged() " + stateCode + "\n");
        // Codes outside 0..11 are turned into CSROther first, so eState is never null here.
        BBDAppKineticsLibraryState eState = BBDAppKineticsLibraryState.valueOf(bridgeStateInRange(stateCode));
        // The activation state is updated before the listener runs, so getLibraryActivationState
        // already shows the new value inside the callback.
        updateActivationState(eState);
        if (_listener != null) {
            _listener.onAppKineticsBridgeState( eState);
        }
        // BBDICCStateManager is told only after the listener has seen Ready.
        if (eState == BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready) {
            BBDICCStateManager.getInstance().onReady();
        }
    }

    /**
     * The wipe function is used to reset the Application Kinetics library to an initial state.<br><br>
     * Wipe is asynchronous call, the return value only indicates the wipe began successfully.<br><br>
     */
    public boolean wipe( ) {
        // Returns false before initialise because the native library is not loaded yet. Otherwise
        // nativeWipe runs on an AsyncTask worker thread, so true only means the task was queued.
        // The activation state is not changed here.
        if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            return false;
        GTLog.DBGPRINTF(14,TAG,"AAA()\n");
        new WipeTask().execute();
        return true;
    }

    public  void setUPN( String upn ) {
        // Ignored before initialise, like setNOCOverride: the native library is not loaded yet.
        if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            return;
        nativeSetUPN(upn);
    }

    class WipeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            nativeWipe();
            return null;
        }
    }
        /**
     * The setNOCOverride method is used to specify a custom production back-end instance (NOC name) to connect to.<br><br>
     * Application Kinetics callbacks are sent back to the application through the {@link
     * BBDAppKineticsBridgeListener BBDAppKineticsBridgeListener}
     * <br>
     * <pre>
     * <b>public static void setMyAppKineticsNOCOverride() {</b>
     *     try {
     *      BBDAppKineticsBridgeLibrary.getInstance().setNOCOverride("NOC01");
     *     }
     * }
     * </pre>
     * @param  NOCOverride The name of the production backend instance to connect to.
     *
     */
    public void setNOCOverride(String NOCOverride)  {
        // Ignored before initialise. The stored value is updated only after the native call, so
        // getNOCOverride returns null until the first accepted call.
        if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            return;

        GTLog.DBGPRINTF(16, TAG, "setNOCOverride("+NOCOverride+")\n");

        nativeNOCOverride(NOCOverride);
        _nocOverride = NOCOverride;
    }

    /**
     * The setDelegateOverride method is used to override the delegate selection process when multiple delegates are available
     * <br>
     * <pre>
     * <b>public static void setMyAppKineticsDelegateOverride()  {</b>
     *     try {
     *          BBDAppKineticsBridgeLibrary.getInstance().setDelegateOverride("Not Used");
     *      }
     * }
     * </pre>
     *
     * @param  delegate The name of the delegate.
     */
    public void setDelegateOverride(String delegate)  {
        // Ignored before initialise, like setNOCOverride. No copy of the value is kept on the Java
        // side.
        if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised)
            return;

        GTLog.DBGPRINTF(16, TAG, "setDelegateOverride("+delegate+")\n");

        nativeDelegateOverride(delegate);
    }

    /**
     * The updateCSRData method is used to update CSR data stored in the application.<br><br>
     * Application Kinetics callbacks are sent back to the application through the {@link
     * csrUpdateStatus csrUpdateStatus}
     * <br>
     * <pre>
     * <b>callBAckFunction updateCSRData() {</b>
     *    Map<String, String> config1 = new HashMap<String, String>();
     *
     *     config1.put(CSR_Token1, "afwfawr" + "");
     *     config1.put(CSR_Token2, "awrwarsf" + "");
     *     config1.put(CSR_O, "ExampleOrg" + "");
     *     config1.put(CSR_OU, "OUToken OUToken OUToken OUToken ");
     *     config1.put(CSR_L, "ExampleCity");
     *     config1.put(CSR_C, "GB");
     *     config1.put(CSR_ST, "Token State Token State ");
     *     config1.put(CSR_GenerationTime, "2015-07-16T08:28:12.858Z");
     * 	  ArrayList<Map<String, String>> token = new ArrayList<Map<String, String>>();
     *	  token.add(config1);
     *	  String myToken = new String((BBDAppKineticsBridgeLibrary.getInstance().updateCSRData(token)).toString());
     *    }
     * }
     * </pre>
     * @param configs A MAP of CSR replated key value pairs
     *
     * @return csrUpdateStatus Enum which describes the status of this request.  <br><br>The csrUpdateStatus enum has the following possible values:
     * <br>
     * {@link #csrUpdateStatus csrUpdateStatus}
     */
    public csrUpdateStatus updateCSRData(List<Map<String, String>> configs){
        // The whole update runs under the instance lock, so no other update can interleave. It is
        // accepted only in UnActivated or Done. Initialising means native setup has not yet asked
        // for certificate data, and Activating means an earlier CSR is still being processed.
        synchronized(this) {
        	 if (_activationState == BBDAppKineticsLibraryActivationState.UnInitialised || _activationState ==BBDAppKineticsLibraryActivationState.Initialising)
        	 {
        		 return csrUpdateStatus.Error_NotInitialised;
        	 } else if (_activationState ==BBDAppKineticsLibraryActivationState.Activating)
        	 {
        		 GTLog.DBGPRINTF(16, TAG, "updateCSRData() Already initialising\n");
        		 return csrUpdateStatus.Error_InProgress;
        	 }
        	 GTLog.DBGPRINTF(16, TAG, "updateCSRData() size=" + configs.size() + "\n");
            for (int i = 0; i < configs.size(); i++) {
           	 GTLog.DBGPRINTF(16, TAG, "updateCSRData() i=" + i + "\n");
            	
                Map<String, String> config = configs.get(i);
                if(config != null) {
                    for (Map.Entry<String, String> entry : config.entrySet()) {
                        String key = entry.getKey();
                        // Values hold CSR tokens, so only the keys are logged
                        GTLog.DBGPRINTF(16, TAG, "updateCSRData() " + key + "\n");
                    }
                }
            }
            // The foreground check comes before the empty-list check, so an empty list sent from
            // the background returns Error_InBackground.
            if(!GTUtils.isMyProcessInUIForeground()){
                GTLog.DBGPRINTF(16, TAG, "updateCSRData() in background\n");
                return csrUpdateStatus.Error_InBackground;
            }

            if(configs.size()==0) return csrUpdateStatus.Error_InvalidData;


            // Entries are removed from this copy, so the caller's list is never modified.
            List<Map<String,String>> updatedConfigs = new ArrayList<Map<String, String>>(configs);



            // Evaluate the CSR Data
            if (configs.size() > 0) {
                // Remove Invalid Data false, sort to get latest date time token.
                for (int i = 0; i < configs.size(); i++) {
                    Map<String, String> config = configs.get(i);
                    if (config != null) {
                        if (config.isEmpty()) {
                            GTLog.DBGPRINTF(16, TAG, "removed invalid empty config data\n");
                            // List.remove(Object) uses Map.equals, so it removes the first equal
                            // map rather than this index. Equal duplicates are each visited, so
                            // all of them go.
                            updatedConfigs.remove(config);
                        } else// Not Empty Check Date and other parameters
                        {
                            // Valid only means Token_Generation_Time is present and non-empty. Its
                            // format is checked later, when two or more entries are to be sorted.
                            boolean valid = isCSRDateValid(config);
                                if (!valid)
                                {
                                    GTLog.DBGPRINTF(16, TAG, "removed invalid Date config data\n");
                                    updatedConfigs.remove(config);
                                }
                        }
                    } else {
                        updatedConfigs.remove(null);
                    }
                }

                // Example: two entries, one empty and one without a generation time, leave nothing
                // and return Error_InvalidData.
                if (updatedConfigs.size() == 0) return csrUpdateStatus.Error_InvalidData;

                Iterator<Map<String, String>> iter = updatedConfigs.iterator();
                while (iter.hasNext()) {
                    Map<String, String> config = iter.next();
                    if(config.isEmpty()){
                       if(iter != null) iter.remove();
                    } else if (updatedConfigs.size() > 1 && convertStringToDate(config.get(CSR_GenerationTime)) == null) {
                        // entries are only sorted by a generation time in the expected format
                        return csrUpdateStatus.Error_InvalidData;
                    }
                }

                // Sorts in ascending generation time. For example, "2015-07-16T08:28:12.858Z"
                // sorts before "2015-07-17T00:00:00.000Z", so the newest token ends up last.
                Collections.sort(updatedConfigs, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> mVal1, Map<String, String> mVal2) {
                        Date val1 = convertStringToDate(mVal1.get(CSR_GenerationTime));
                        Date val2 = convertStringToDate(mVal2.get(CSR_GenerationTime));

                        return val1.compareTo(val2);
                    }
                });
            }
            // The last entry after the ascending sort holds the latest generation time.
            Map<String, String> config = updatedConfigs.get(updatedConfigs.size() - 1); // Use the last token
            GTLog.DBGPRINTF(16, TAG, "updateCSRData() using Date:"+config.get(CSR_GenerationTime)+"\n");


            // Keys missing from the chosen map reach the native side as null, because Map.get
            // returns null for an absent key.
            boolean ok = nativeUpdateCSRData(
                    config.get(CSR_Token1),
                    config.get(CSR_Token2),
                    config.get(CSR_O),
                    config.get(CSR_OU),
                    config.get(CSR_L),
                    config.get(CSR_C),
                    config.get(CSR_ST),
                    config.get(CSR_GenerationTime));
            // A native rejection leaves the activation state unchanged, so the caller can retry
            // with other data.
            if(!ok)return csrUpdateStatus.Error_InvalidData;;

            // Set only after native acceptance. It blocks further updates until onStateChanged
            // moves the state to UnActivated or Done.
            _activationState = BBDAppKineticsLibraryActivationState.Activating;
            return csrUpdateStatus.Success;
        }
    }


    /**
     * Registers this object as the BBDDeviceIDCallback, so onDeviceID, and with it
     * nativeInitialise, follows later. Failures go to IccErrorHandler and do not abort initialise.
     */
    private void initDeviceID() {
        try {
            ContextHolder.getInstance().setContext(_baseContextForDynamics);
            GTDeviceInfo.getInstance().initialize(_baseContextForDynamics, this);

        } catch (Exception e) {
            IccErrorHandler.handle(e);
        }
    }

    /**
     * Package-private so BBDAppKineticsBridgeLog can reach them. They need the native library that
     * initialise loads.
     */
    native void dumpLogs(String path);
    native void uploadLogs();


    /**
     * The flag counts only when the device runs API 23 or later and the app also targets API 23 or
     * later. Below that it is tolerated. If the package lookup fails, the result is false.
     */
    private  static boolean isAndroidAllowBackupSet(){
        boolean allowBackupSet = false;
        Context appContext = ContextHolder.getInstance().getContext();
        String packageName = appContext.getPackageName();
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(packageName, 0);
            ApplicationInfo ai = pi.applicationInfo;
            // Check for allow backup flag
            if ((ai.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) == ApplicationInfo.FLAG_ALLOW_BACKUP) {
                // only reported when running on and targeting API 23 or later
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ai.targetSdkVersion >= Build.VERSION_CODES.M)
                    allowBackupSet = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return allowBackupSet;
    }

    /**
     * Clamps native codes to the enum range 0..11. Anything else, such as -1 or 12, becomes 9,
     * which is BBDAppKineticsLibrary_Error_CSROther.
     */
    private int bridgeStateInRange(int state){
        if(state < 0 || state > 11){
            GTLog.DBGPRINTF(12, TAG, "bridgeStateInRange() received an invalid state: " + state + "\n");
            state = 9; // ERROR
        }
        return state;
    }


    /**
     * The format is created per call because SimpleDateFormat is not thread-safe. 'Z' is a quoted
     * literal, so the UTC zone is set explicitly. A parse failure is passed to IccErrorHandler and
     * the result is null.
     */
    private Date convertStringToDate(String dateString){
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            IccErrorHandler.handle(e);
        }
        return date;
    }
    /**
     * Presence check only: a non-null, non-empty Token_Generation_Time. A null config counts as
     * invalid.
     */
    private boolean isCSRDateValid(Map<String, String> config) {
        if(config != null){
            if(config.get(CSR_GenerationTime) != null) {
                String dateVal = config.get(CSR_GenerationTime).toString();
                if ((dateVal != null) && !dateVal.isEmpty())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static BBDAppKineticsBridgeLibrary _instance;
    private BBDAppKineticsBridgeListener _listener;
    private Context _baseContextForDynamics;
    private String _nocOverride;
    private BBDAppKineticsLibraryActivationState  _activationState = BBDAppKineticsLibraryActivationState.UnInitialised;
}
