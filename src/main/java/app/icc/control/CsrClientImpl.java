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
    private IccManager iccManager = null;
    private CsrResponseListener listener = null;
    private LinkedList<CsrRequest> pendingRequests;

    private final class CsrRequest {
        public String commonName;
        public String organization;
        public String organizationalUnit;
        public String locality;
        public String state;
        public String country;
        public String email;
        public String keySize;

        public CsrRequest(final String commonName,
                final String organization,
                final String organizationalUnit,
                final String locality,
                final String state,
                final String country,
                final String email,
                final String keySize) {

            this.commonName = commonName;
            this.organization = organization;
            this.organizationalUnit = organizationalUnit;
            this.locality = locality;
            this.state = state;
            this.country = country;
            this.email = email;
            this.keySize = keySize;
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

        if (this.listener != null) {
            throw (new GeneralIccException());
        } else {
            this.listener = listener;
        }
        if (iccManager != null) {
            try {
                iccManager.setCertificateSigningRequestClientListener(listener);
            } catch (GeneralIccException e) {
                GTLog.DBGPRINTF(12, logTag, "setListener setIccManager() exception " + e.getMessage() + "\n");
            }
        }
    }

    @Override
    public synchronized void register(String commonName, String organization, String organizationUnit, String locality,
            String region, String country, String email, String keySize) throws IccException {

        GTLog.DBGPRINTF(16, logTag, "sendCSRRequest( " + commonName + " ) IN\n");

        if (iccManager != null) {
            GTLog.DBGPRINTF(16, logTag, " sendCSRRequest() processing right away\n");
            try {
                iccManager.sendCsrRequest(commonName, organization, organizationUnit, locality, region,
                        country, email, keySize, null, null);
            } catch (IccException e) {
                GTLog.DBGPRINTF(12, logTag, " sendCSRRequest() GTServicesException:\n");
                // Process the error code received in GTServicesException
                IccErrorHandler.handle(e);
                throw (e);
            }
        } else {
            GTLog.DBGPRINTF(16, logTag, " sendCSRRequest() saving for later processing\n");
            pendingRequests.add(new CsrRequest(commonName, organization, organizationUnit, locality, region, country,
                    email, keySize));
        }

        GTLog.DBGPRINTF(16, logTag, "sendCSRRequest() OUT\n");
    }

    public synchronized void setIccManager(IccManager iccManager) {
        GTLog.DBGPRINTF(16, logTag, "setIccManager(" + iccManager + ") IN\n");
        this.iccManager = iccManager;
        try {
            iccManager.setCertificateSigningRequestClientListener(listener);
        } catch (GeneralIccException e) {
            GTLog.DBGPRINTF(12, logTag, " setIccManager() exception " + e.getMessage() + "\n");
        }

        while (!pendingRequests.isEmpty()) {
            CsrRequest csrRequest = pendingRequests.remove();
            GTLog.DBGPRINTF(16, logTag, " setIccManager() processing queued CSR req: "
                    + csrRequest.commonName + "\n");

            try {
                iccManager.sendCsrRequest(csrRequest.commonName, csrRequest.organization, csrRequest.organizationalUnit,
                        csrRequest.locality, csrRequest.state, csrRequest.country, csrRequest.email, csrRequest.keySize, null, null);
            } catch (IccException e) {
                GTLog.DBGPRINTF(12, logTag, "setIccManager() Exception: " + e.getMessage() + "\n");
                if (listener != null) {
                    listener.onCSRResponse(0, null, csrRequest.commonName, csrRequest.commonName, false);
                }
            }
        }

        GTLog.DBGPRINTF(16, logTag, "setIccManager() OUT\n");
    }
}
