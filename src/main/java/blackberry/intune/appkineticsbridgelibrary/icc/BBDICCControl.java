/*
 * Singleton that connects native code to the ICC services and peer apps. Its constructor runs the
 * native init once, and initICC wires the consumer, provider, CSR controller and session objects
 * to each other; until initICC runs, those fields stay null. Signing requests from native code
 * enter through sendCertificateSigningRequest and go to BBDCSRController, whose results come back
 * through certificateSigningResponse into native code. As the ForegroundCallback handed to
 * IccManagerFactory, it also brings the app forward when a peer asks.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeListener;
import blackberry.intune.appkineticsbridgelibrary.backgrounddetection.BBDBackgroundDetector;

import com.solmetro.gd.icc.impl.GDServiceClientImpl;
import com.solmetro.gd.icc.impl.GDServiceImpl;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.ndkproxy.util.GTNetworkStateMonitor;
import com.solmetro.gt.ndkproxy.util.GTX509;

import icc.ForegroundCallback;
import icc.IccConnection;
import icc.IccManagerFactory;
import icc.SessionCallbacks;
import icc.SideChannelRequest;
import app.activation.IccErrorHandler;

public class BBDICCControl implements ForegroundCallback {
    private BBDAppKineticsBridgeListener _listener;

    private static final String TAG = "BBDICCControl";

    private BBDCSRController _csrController;

    /**
     * Built under the class lock in getInstance, so ndkInit runs once per process, on the first
     * call.
     */
    private static BBDICCControl _instance = null;

    private BBDICCConsumer _consumer;

    /**
     * Interface definition implementation that exposes services which this client makes accessible to servers.
     * */
    private BBDICCProvider _provider;

    /**
     * Static and set only in initICC; it stays null if an earlier step in that try block throws.
     */
    private static GTX509 _GTX509 = null;

    // -----------------------------------------------------------------------
    // Private Implementation.
    // -----------------------------------------------------------------------
    private BBDICCControl() {
        // Native init runs before any other method can be reached, because every caller goes
        // through getInstance.
        nativeInit();
    }

    void nativeInit() {
        ndkInit();
    }
    
    // -----------------------------------------------------------------------
    // Static interface
    // -----------------------------------------------------------------------
    public static synchronized BBDICCControl getInstance() {
        if (_instance == null) {
            _instance = new BBDICCControl();
        }
        
        return _instance;
    }

    /**
     * Called by BBDCSRController both with delegated results and with its status 404 failures; the
     * boolean returned is whatever the native side reports.
     */
    public boolean certificateSigningResponse(String aBase64SignedCert, int aState, String aStatusDetail, boolean gotCert) {
        GDLog.DBGPRINTF(16, TAG, "certificateSigningResponse() " + aState + "\n");
        return nativeCertificateSigningResponse(aBase64SignedCert, aState, aStatusDetail, gotCert);
    }

    @Override
    public void becomeForeground(SideChannelRequest aSideChannelRequest) {
        // The peer's PendingIntent starts this app's IccActivity, which brings the launcher
        // activity (filled in under the request's key) to the front. Without one, or when the app is
        // already in the foreground, the launcher intent is used as before (it does nothing then).
        PendingIntent peerIntent = aSideChannelRequest.getPendingIntent();
        if (peerIntent != null && !BBDBackgroundDetector.isAppInForeground()) {
            Context context = BBDAppKineticsBridgeLibrary.getInstance().getBaseContext();
            Intent fillIn = new Intent().putExtra(aSideChannelRequest.getId(),
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
            try {
                // On success the method returns and skips the launcher fallback; if the peer's
                // PendingIntent was cancelled, the error is handled and control falls through to
                // that fallback.
                peerIntent.send(context, 0, fillIn);
                return;
            } catch (PendingIntent.CanceledException e) {
                IccErrorHandler.handle(e);
            }
        }
        // BBDForegroundManager does nothing when the app is already in front, so this is harmless
        // in the foreground case.
        BBDForegroundManager.becomeForeground();
    }

    /**
     * Invokes the run-time ICC handler to be activated.
     * */
    public void initICC() {
        // Runs before the ICC session and callbacks are fetched from the factory.
        com.solmetro.gd.utils.UtilsInitialiser.initialise();

        // The session and callbacks come from the same factory instance, created with this object
        // as its foreground callback.
        IccConnection connection = IccManagerFactory.getInstance(this).getSession();
        SessionCallbacks sessionCallbacks = IccManagerFactory.getInstance(this).getCallbacks();
        _consumer = BBDICCConsumer.getInstance();
        // The consumer is initialised before GDServiceClientImpl is given it.
        _consumer.init();

        _provider = BBDICCProvider.getInstance();

        // Initialize the Provider and Consumer Instances with the impl
        GDServiceImpl.getInstance().setProviderInterface(_provider);
        GDServiceClientImpl.getInstance().setConsumerInterface(_consumer);

        _csrController = BBDCSRController.getInstance();

        try {
            // If any step in this block throws, the rest of the wiring is skipped and the
            // exception goes to IccErrorHandler, so the listeners after it stay unset.
            GTNetworkStateMonitor.initialize();

            _GTX509 = GTX509.getInstance();
            // Start the CSR delegation.

            /**
             * Singleton that manages and delegates CSR requests on behalf of ICC Consumers.
             */
            BBDCertificateSigningRequestConsumer.getInstance().initialize();

            // CSR responses go to BBDCSRController.onCSRDelegationResponse, which hands them back
            // to certificateSigningResponse here.
            BBDCertificateSigningRequestConsumer.getInstance().setListener(_csrController);

            // Links run both ways: the consumer listens on the connection and also sends through
            // it, and the provider listens on the session callbacks and serves through them.
            connection.setClientListener(_consumer);
            sessionCallbacks.setListener(_provider);

            _provider.setServicesServer(sessionCallbacks);
            _consumer.setServicesClient(connection);
        } catch (Exception e) {
            IccErrorHandler.handle(e);
        }
    }

    /**
     * The session ID becomes appSequence and the correlation ID becomes csrReference when handed
     * to the CSR controller; the controller always answers through certificateSigningResponse,
     * whether it delegates or fails.
     */
    protected void sendCertificateSigningRequest(String aSerializedCSR,
            String aSessionId, String aDestinationAddress,
            String aCorrelationId) {
        GDLog.DBGPRINTF(16, TAG, "sendCertificateSigningRequest() target application: " + aDestinationAddress + "\n");
        BBDCSRController.getInstance().processCSRRequest(aSerializedCSR, aSessionId, aDestinationAddress, aCorrelationId);
    }

    /**
     * Called once, from nativeInit in the constructor.
     */
    private native void ndkInit();

    private native boolean nativeCertificateSigningResponse(String aBase64SignedCert, int aState, String aStatusDetail, boolean gotCert);
}
