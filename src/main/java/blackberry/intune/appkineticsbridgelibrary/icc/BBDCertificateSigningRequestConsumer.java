/*
 * A singleton that links certificate signing requests to the ICC connector. initialize() must
 * register this object as the connector's response listener before any response can arrive.
 * sendCertificateSigningRequest passes its eight strings straight to the connector's register
 * call. onCSRResponse forwards each answer to whatever listener was set last.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import com.solmetro.gd.ndkproxy.GDLog;

import icc.CsrResponseListener;
import icc.GeneralIccException;
import icc.IccException;
import icc.IccManagerFactory;

/**
 * Sends certificate signing requests to a delegate app through the ICC connector and hands the
 * responses to its listener (BBDCSRController).
 */
public class BBDCertificateSigningRequestConsumer implements CsrResponseListener {

    private static final String TAG = "BBDCSRConsumer";
    private static BBDCertificateSigningRequestConsumer _instance;

    private BBDCertificateSigningRequestConsumerListener _listener;
    private boolean _connected;

    public static synchronized BBDCertificateSigningRequestConsumer getInstance() {
        if (_instance == null) {
            _instance = new BBDCertificateSigningRequestConsumer();
        }
        return _instance;
    }

    /** Registers with the connector once; it accepts a single response listener. */
    public synchronized void initialize() throws GeneralIccException {
        if (!_connected) {
            IccManagerFactory.getInstance(null).getConnector().connect(this);
            // Set only after connect returns, so a GeneralIccException leaves it false and the
            // next initialize() tries again; the method is synchronized, so two threads cannot
            // both connect.
            _connected = true;
        }
    }

    public void setListener(BBDCertificateSigningRequestConsumerListener listener) {
        _listener = listener;
    }

    public void sendCertificateSigningRequest(String target, String entitlementId, String appName,
                                              String entitlementVersion, String appAddress, String csr,
                                              String appSequence, String csrReference) throws IccException {
        // Does not check that initialize() ran; an IccException from the connector reaches the
        // caller unchanged.
        IccManagerFactory.getInstance(null).getConnector().register(target, entitlementId, appName,
                entitlementVersion, appAddress, csr, appSequence, csrReference);
    }

    @Override
    public void onCSRResponse(int code, String certificate, String application, String sender, boolean success) {
        GDLog.DBGPRINTF(16, TAG, "onCSRResponse " + code + " from " + application + "\n");
        // Read once into a local, so a concurrent setListener cannot swap it between the null
        // check and the call; with no listener set, the response is only logged.
        BBDCertificateSigningRequestConsumerListener listener = _listener;
        if (listener != null) {
            // The listener gets the code, an empty string, application, certificate and the
            // success flag, in that order; sender is not forwarded.
            listener.onCSRDelegationResponse(code, "", application, certificate, success);
        }
    }
}
