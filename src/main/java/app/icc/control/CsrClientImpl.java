/*
 * Holds certificate-signing-request submissions until an IccManager is supplied, then forwards
 * them. register either sends at once through the manager or queues a CsrRequest copy of its
 * arguments. setIccManager stores the manager, passes on the listener recorded by connect, and
 * replays the queue in insertion order. register and setIccManager are synchronized on the
 * instance, so a request cannot be queued while the queue is being drained. connect may come
 * before or after setIccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccErrorHandler;
import icc.CsrResponseListener;
import icc.GeneralIccException;
import icc.IccConnector;
import icc.IccException;

import java.util.LinkedList;

public class CsrClientImpl implements IccConnector {

    private static final String logTag = "CertificateSigningRequestClientImpl";
    /**
     * Null until setIccManager runs; register uses this null check to choose between sending now
     * and queueing.
     */
    private IccManager iccManager = null;
    private CsrResponseListener listener = null;
    /**
     * Holds requests made before a manager existed; only setIccManager empties it.
     */
    private LinkedList<CsrRequest> pendingRequests;

    /**
     * Snapshot of the eight register arguments, kept so the call can be replayed unchanged later.
     */
    private final class CsrRequest {
        public String application;
        public String appId;
        public String appName;
        public String appVersion;
        public String localAddress;
        public String csr;
        public String upn;
        public String csrToken;

        public CsrRequest(final String application,
                final String appId,
                final String appName,
                final String appVersion,
                final String localAddress,
                final String csr,
                final String upn,
                final String csrToken) {

            this.application = application;
            this.appId = appId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.localAddress = localAddress;
            this.csr = csr;
            this.upn = upn;
            this.csrToken = csrToken;
        }
    }

    public CsrClientImpl() {
        GTLog.DBGPRINTF(16, logTag, "CertificateSigningRequestClientImpl IN\n");

        pendingRequests = new LinkedList<CsrRequest>();
        GTLog.DBGPRINTF(16, logTag, "CertificateSigningRequestClientImpl OUT\n");

    }

    @Override
    public void connect(final CsrResponseListener listener) throws GeneralIccException {

        GTLog.DBGPRINTF(16, logTag, "setListener(" + listener + ")\n");

        // Once a non-null listener is set, every further connect throws and the first listener
        // stays. Connecting null leaves the slot open.
        if (this.listener != null) {
            throw (new GeneralIccException());
        } else {
            this.listener = listener;
        }
        // If the manager arrived first, the listener is passed on now; otherwise setIccManager
        // does it. A failure here is only logged, and the listener stays recorded.
        if (iccManager != null) {
            try {
                iccManager.setCertificateSigningRequestClientListener(listener);
            } catch (GeneralIccException e) {
                GTLog.DBGPRINTF(12, logTag, "setListener setIccManager() exception " + e.getMessage() + "\n");
            }
        }
    }

    @Override
    public synchronized void register(String application, String appId, String appName, String appVersion,
            String localAddress, String csr, String upn, String csrToken) throws IccException {

        GTLog.DBGPRINTF(16, logTag, "sendCSRRequest( " + application + " ) IN\n");

        if (iccManager != null) {
            GTLog.DBGPRINTF(16, logTag, " sendCSRRequest() processing right away\n");
            try {
                iccManager.sendCsrRequest(application, appId, appName, appVersion, localAddress,
                        csr, upn, csrToken, null, null);
            } catch (IccException e) {
                GTLog.DBGPRINTF(12, logTag, " sendCSRRequest() GTServicesException:\n");
                // Process the error code received in GTServicesException
                IccErrorHandler.handle(e);
                // The error is rethrown after handling, so the caller still sees the failure;
                // nothing is queued for retry.
                throw (e);
            }
        } else {
            GTLog.DBGPRINTF(16, logTag, " sendCSRRequest() saving for later processing\n");
            // Queued requests are not checked here; errors surface only when setIccManager replays
            // them.
            pendingRequests.add(new CsrRequest(application, appId, appName, appVersion, localAddress, csr,
                    upn, csrToken));
        }

        GTLog.DBGPRINTF(16, logTag, "sendCSRRequest() OUT\n");
    }

    public synchronized void setIccManager(IccManager iccManager) {
        GTLog.DBGPRINTF(16, logTag, "setIccManager(" + iccManager + ") IN\n");
        this.iccManager = iccManager;
        try {
            // The listener may still be null if connect has not run; a later connect then passes
            // its own listener to this manager.
            iccManager.setCertificateSigningRequestClientListener(listener);
        } catch (GeneralIccException e) {
            GTLog.DBGPRINTF(12, logTag, " setIccManager() exception " + e.getMessage() + "\n");
        }

        while (!pendingRequests.isEmpty()) {
            // Each request is removed before sending, so a failing one is dropped rather than
            // retried.
            CsrRequest csrRequest = pendingRequests.remove();
            GTLog.DBGPRINTF(16, logTag, " setIccManager() processing queued CSR req: "
                    + csrRequest.application + "\n");

            try {
                iccManager.sendCsrRequest(csrRequest.application, csrRequest.appId, csrRequest.appName,
                        csrRequest.appVersion, csrRequest.localAddress, csrRequest.csr, csrRequest.upn, csrRequest.csrToken, null, null);
            } catch (IccException e) {
                GTLog.DBGPRINTF(12, logTag, "setIccManager() Exception: " + e.getMessage() + "\n");
                // The original register call has already returned, so a replay failure is reported
                // to the listener instead, with 0, null and false.
                if (listener != null) {
                    listener.onCSRResponse(0, null, csrRequest.application, csrRequest.application, false);
                }
            }
        }

        GTLog.DBGPRINTF(16, logTag, "setIccManager() OUT\n");
    }
}
