/*
 * Decides whether a certificate signing request can be delegated to another installed app, and
 * routes the outcome back to native code through BBDICCControl. processCSRRequest strips a
 * receiving-activity suffix from the target, looks for an ICC service in a different package with
 * exactly that package name and protocol 2.3 or later, then either forwards the request with this
 * app's identity from AppParams or answers at once with status 404. Delegated results arrive later
 * through onCSRDelegationResponse, which BBDICCControl registers this singleton to receive.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.content.pm.ResolveInfo;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.context.ContextHolder;
import icc.IccException;
import icc.IccIntents;
import icc.ProtocolVersion;
import app.activation.PackageManagerUtils;

import java.util.List;
import java.util.Locale;

public class BBDCSRController implements BBDCertificateSigningRequestConsumerListener {
    private static final String TAG = "BBDCSRController";

    /**
     * Created lazily inside the synchronized getInstance, so all callers share one instance.
     */
    private static BBDCSRController _instance = null;

    /**
     * Includes the leading dot and is compared with a lowercased suffix, which makes the match
     * case-insensitive.
     */
    private static final String receivingActivity = ".iccreceivingactivity";

    private AppParams _appParams = new AppParams();
    
    // -----------------------------------------------------------------------
    // Private Implementation.
    // -----------------------------------------------------------------------
    private BBDCSRController() {
        
    }
    
    // -----------------------------------------------------------------------
    // Static interface
    // -----------------------------------------------------------------------
    public static synchronized BBDCSRController getInstance() {
        if (_instance == null) {
            _instance = new BBDCSRController();
        }
        
        return _instance;
    }

    private boolean checkCanProcessCSR(String targetAddress) {
        GTLog.DBGPRINTF(16, TAG, "checkCanProcessCSR() with target: " + targetAddress + "\n");

        // For "com.example.peer.IccReceivingActivity" the suffix ".IccReceivingActivity"
        // lowercases to a match and the target becomes "com.example.peer"; for "com.example.peer"
        // the suffix ".peer" fails and the address is kept. iLoc > 0 skips addresses with no dot
        // (-1) or only a leading one (0).
        int iLoc = targetAddress.lastIndexOf(".");
        // Strip "any" iccreceivingActivity to find the correct services package.
        if (iLoc > 0)
        {
            // Check if requested Recieving Activity
            String suffix = targetAddress.substring(iLoc, targetAddress.length());
            
            if (receivingActivity.equals(suffix.toLowerCase(Locale.ENGLISH)) == true)
            {
                targetAddress = targetAddress.substring(0, iLoc);
            }
        }

        // Release to CSR if targetPackage is enabled for IccVersion >= 2.3
        // and *not* the current app

        final List<ResolveInfo> services = PackageManagerUtils.queryIccServices();

        for (final ResolveInfo info : services)
        {
            // Its own package is excluded, so a request is never delegated back into this app, and
            // the target must equal the package name exactly.
            if (info.serviceInfo.packageName.equals(ContextHolder.getInstance().getContext().getPackageName()) == false && info.serviceInfo.packageName.equals(targetAddress) == true)
            {
                GTLog.DBGPRINTF(16, TAG, "checkCanProcessCSR() found installed target: " + targetAddress + "\n");

                // A service that declares no version reads as null and is skipped; compareTo >= 0
                // accepts 2.3 and any later version. The first qualifying service ends the search.
                if  (IccIntents.getBundleIccVersion(info.serviceInfo.metaData) != null
                    && IccIntents.getBundleIccVersion(info.serviceInfo.metaData).compareTo(ProtocolVersion.V2_3) >= 0)
                {
                    return true;
                }
            }
        }
        
        // Also the result when no ICC services are installed at all.
        return false;
    }

    /**
     * convertAesKey becomes the gotCert flag of the native response; aTarget is only logged.
     */
    @Override
    public void onCSRDelegationResponse(int aStatusCode, String aStatusDetail, String aTarget, String aBase64SignedCert, boolean convertAesKey) {
        GTLog.DBGPRINTF(16, TAG, "onCSRDelegationResponse() from: " + aTarget + "\n");
        BBDICCControl.getInstance().certificateSigningResponse(aBase64SignedCert, aStatusCode, aStatusDetail, convertAesKey);
    }

    /**
     * The CSR, appSequence and csrReference pass through untouched; only the target address is
     * checked before forwarding.
     */
    public void processCSRRequest(String certificateSigningRequest, String appSequence, String targetApplicationAddress, String csrReference) {
        try {
            GTLog.DBGPRINTF(16, TAG, "processCSRRequest() with target: " + targetApplicationAddress + "\n");

            if (checkCanProcessCSR(targetApplicationAddress) == false) {
                GTLog.DBGPRINTF(16, TAG, "processCSRRequest() failed for " + targetApplicationAddress + " doesn't support CSR\n");
                // An empty certificate and detail with the false flag tell the native side the
                // request was not delegated.
                BBDICCControl.getInstance().certificateSigningResponse("", 404, "", false);
            } else {
                // Argument order is target, entitlement ID, app name, entitlement version, own
                // address, CSR, sequence, reference; the entitlement values may be null when the
                // manifest lacks them.
                BBDCertificateSigningRequestConsumer.getInstance().sendCertificateSigningRequest(
                                                    targetApplicationAddress,
                                                    _appParams.getEntitlementID(),
                                                    _appParams.getAppName(),
                                                    _appParams.getEntitlementVersion(),
                                                    _appParams.getAppAddress(),
                                                    certificateSigningRequest,
                                                    appSequence,
                                                    csrReference);
            }
        } catch (IccException e) {
            // Answered the same way as an unsupported target, so a request that fails here still
            // gets a response.
            GTLog.DBGPRINTF(16, TAG, "processCSRRequest() caught an exception" + e.getMessage() + "\n");
            e.printStackTrace();
            BBDICCControl.getInstance().certificateSigningResponse("", 404, "", false);
        }
    }
}
