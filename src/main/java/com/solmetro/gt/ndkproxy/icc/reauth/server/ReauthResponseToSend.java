/*
 * Builds and sends the encrypted REAUTH_RESP that answers a reauthentication request.
 * ReauthRequestToHandle creates an instance and stores it in ReauthResponseHolder under the
 * request token. create later finds it by token and fills in the token, result code and type code.
 * process then asks the auth delegation listener for an auth key, works out enterprise-user
 * matches, encrypts a small JSON body with the Diffie-Hellman container stored under the target's
 * full name, and sends it. update must run before process, since process reads the token and both
 * codes from these mutable fields.
 */
package com.solmetro.gt.ndkproxy.icc.reauth.server;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthReqParams;
import com.solmetro.gt.ndkproxy.icc.reauth.ReauthRequestBaseCommand;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import app.device.compat.GrowableByteBuffer;
import icc.IccException;
import icc.IntHolder;
import icc.MessageType;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReauthResponseToSend extends ReauthRequestBaseCommand {
    private final IccTarget appInfo;
    private final ReauthReqParams reauthReqParams;
    private final String toApp;
    /**
     * Only this result code triggers auth key generation; any other result sends the JSON without
     * "authKey".
     */
    private final int Success = 1;

    private String token;
    private int reAuthResultCode;
    private int reAuthTypeCode;
    /**
     * Passed as the last argument of the final sendResponseUsingV2 call; the prepareBody error
     * reply inside process does not use it.
     */
    private boolean forceSend = false;

    public ReauthResponseToSend(IccManager iccManager, Map<String, Object> annotations,
            ReauthReqParams reauthReqParams, IccTarget appInfo) {
        this(iccManager, annotations, reauthReqParams, appInfo, false);
    }
    public ReauthResponseToSend(IccManager iccManager, Map<String, Object> annotations,
                    ReauthReqParams reauthReqParams, IccTarget appInfo, boolean pForceSend) {
        super(iccManager, annotations);
        this.appInfo = appInfo;
        this.reauthReqParams = reauthReqParams;
        // The target's full name is both the reply destination and the key into the DH store.
        this.toApp = appInfo.getFullName();
        forceSend = pForceSend;
    }

	public static ReauthResponseToSend create(String token,
			int reAuthResultCode, int reAuthTypeCode) {
		return create(token, reAuthResultCode, reAuthTypeCode, false);
	}

    /**
     * Returns null when the holder has nothing for the token. Otherwise the stored instance is
     * updated in place and returned.
     */
    public static ReauthResponseToSend create(String token,
          int reAuthResultCode, int reAuthTypeCode, boolean forceSend) {

        ReauthResponseHolder respHolder = ReauthResponseHolder.getInstance();
        ReauthResponseToSend retObj = respHolder.getReauthResponseToSend(token);
        if( retObj!=null ) {
            retObj.update(token, reAuthResultCode, reAuthTypeCode);
            retObj.forceSend = forceSend;
        }
        return retObj;
    }

	/**
	 * Returns false, sending nothing and leaving the holder entry untouched, when there is no
	 * manager or no auth delegation listener. Every other path sends one reply and returns true.
	 */
	public boolean process() throws IccException {

        IccManager iccManager1 = iccManager;
        if (iccManager1 == null || iccManager1.getAuthDelegationServerListener() == null) {
            return false;
        }

        // Completion is recorded before anything is sent, so it also happens when prepareBody
        // fails below.
        ReauthResponseHolder.getInstance().reauthComplete(token);
        String packageName = appInfo.getPackageName();
        GrowableByteBuffer gbb = new GrowableByteBuffer(1024);
        IntHolder enterpriseUserNumber = new IntHolder(0);
        // These defaults stay in place unless prepareBody sets them. For a result other than
        // Success they are used unchanged in the enterprise match.
        IntHolder osEnterpriseUserNumber = new IntHolder(-1);
        StringBuilder enrolAddress = new StringBuilder();
        // build the JSON object
        JSONObject jo = new JSONObject();
        // add authKey if there were no errors
        if (reAuthResultCode == Success) {
            GTLog.DBGPRINTF(16, "Reauth", "processReauthReq() generating AuthKey\n");
            // ask for authKey
            if (iccManager
                    .getAuthDelegationServerListener()
                    .prepareBody(packageName, gbb, enterpriseUserNumber,
                            osEnterpriseUserNumber, enrolAddress) == false) {
                // When prepareBody returns false, the reply carries code 500 and authError and no
                // encrypted package.
                params.put("code", 500);
                params.put("authError", true);
                // send the reply
                iccManager.sendResponseUsingV2(toApp, appInfo, params,
                        MessageType.REAUTH_RESP, false);
                return true;
            }
            // encode to base64
            byte[] base64AuthKey = Base64.encode(gbb.toByteArray(),
                    Base64.DEFAULT);
            String authKey = new String(base64AuthKey);
            try {
                jo.put("authKey", authKey);
            } catch (JSONException e) {
                GTLog.DBGPRINTF(12, "Reauth",
                        "processReauthReq(): JSON exception during AuthKey: "
                                + e.getMessage() + "\n");
                params.put("code", 500);
            }
        }

        boolean enterpriseUserMatch = false;
        boolean strictEnterpriseUserMatch = false;

        // With no enterprise user number in the request, both flags stay false. The loose match
        // holds if any of three pairings matches: prepareBody's number with the requested one, the
        // OS number with it, or prepareBody's number with migratedFrom. The strict match needs the
        // first pairing; e.g. if only the OS number matches, strict is false.
        if (reauthReqParams.enterpriseUserNumber != null) {
            Integer enterpriseValue = enterpriseUserNumber.getValue();
            Integer osEnterpriseValue = osEnterpriseUserNumber.getValue();

            enterpriseUserMatch = iccManager.isEnterpriseMatch(enterpriseValue, reauthReqParams.enterpriseUserNumber)
                    || iccManager.isEnterpriseMatch(osEnterpriseValue, reauthReqParams.enterpriseUserNumber)
                    || iccManager.isEnterpriseMatch(enterpriseValue, reauthReqParams.migratedFrom);
            strictEnterpriseUserMatch = iccManager.isEnterpriseMatch(enterpriseValue, reauthReqParams.enterpriseUserNumber);

            GTLog.DBGPRINTF(16, "Reauth",
                    "processReauthReq() migration enterpriseUserMatch: "+enterpriseUserMatch+"\n");
            GTLog.DBGPRINTF(16, "Reauth",
                    "processReauthReq() migration strictEnterpriseUserMatch: "+strictEnterpriseUserMatch+"\n");

        }

        // get the container
        GTContainerCrypto dhContainer = (GTContainerCrypto) iccManager
                .getDHStore().get(toApp);

        // clientPublic is sent so the peer can derive the same key, and derivedKey encrypts the
        // JSON.
        byte[] clientPublic = dhContainer.getPublicKey();
        byte[] derivedKey = dhContainer.getDerivedKey();

        byte[] securePackage = null;

        String jsonStr = null;
        try {
            // add minimal set of options
            jo.put("reAuthToken", token);
            jo.put("reAuthResultCode", reAuthResultCode);
            jo.put("reAuthTypeCode", reAuthTypeCode);
            jsonStr = jo.toString();
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, "Reauth",
                    "processReauthReq(): JSON exception: " + e.getMessage()
                            + "\n");
            params.put("code", 500);
        }

        securePackage = dhContainer.encryptDataUsingDerivedKey(
                jsonStr.getBytes(), derivedKey);

        params.put("clientPublic", clientPublic);
        params.put("securePackage", securePackage);

        // Both keys carry the same loose match value; only strictEnterpriseUserMatch differs.
        params.put("authEnterpriseUserMatch", enterpriseUserMatch);
        params.put("enterpriseUserMatch", enterpriseUserMatch);
        params.put("strictEnterpriseUserMatch", strictEnterpriseUserMatch);

        // The address is empty unless prepareBody appended to it, and a non-success result never
        // calls prepareBody.
        params.put("enrolAddress", enrolAddress.toString());

        // send the reply
        iccManager.sendResponseUsingV2(toApp, appInfo, params, MessageType.REAUTH_RESP, false, forceSend);

        return true;
    }

	/**
	 * Called through create, so a stored response gets its token and codes before process reads
	 * them.
	 */
	public void update(String token, int reAuthResultCode, int reAuthTypeCode) {
		this.token = token;
		this.reAuthResultCode = reAuthResultCode;
		this.reAuthTypeCode = reAuthTypeCode;
	}
}
