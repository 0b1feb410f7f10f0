/*
 * Static helpers for the ICC exchange: they pass Diffie-Hellman key material to and from
 * GTContainerCrypto, recover an auth key from a decrypted JSON payload, and build error replies
 * sent over the side channel. Every error reply is a map with code and message, plus optional
 * requestId and authError, sent on channel "sc2" to an IccTarget built from the sender.
 * sendRemoteErrorMessage picks the reply's message type from the encrypted, activation and CSR
 * flags. The three sendRemote*ErrorMessage wrappers fix those flags for auth, activation and ICC
 * errors.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.ProtocolVersion;
import icc.ValueHolder;
import icc.MessageType;
import app.activation.IccTarget;
import icc.sidechannel.SideChannelSignallingImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ICCCoreProtocolHelpers {

    private static final String TAG = ICCCoreProtocolHelpers.class.getSimpleName();

    public static byte[] returnPublicDHKey(GTContainerCrypto crypto) {
        return crypto.getPublicKey();
    }

    public static byte[] extractAuthKey(byte[] encryptedData) {
        // The bytes are decoded with the platform default charset and must hold a JSON object
        // whose "authKey" field is Base64 text.
        String decryptedString = new String(encryptedData);

        byte[] result = null;
        try {
            JSONObject jsonAuthKey = new JSONObject(decryptedString);
            result = Base64.decode(jsonAuthKey.getString("authKey").getBytes(), Base64.DEFAULT);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
        }
        return result;
    }

    public static byte[] extractAuthKey(GTContainerCrypto crypto, byte[] publicKeyPayload, byte[] encryptedData) {
        // The remote key is set before getDerivedKey is read. A failure there is only logged, and
        // decryption still proceeds.
        setRemotePublicDHKey(crypto, publicKeyPayload);
        byte[] decryptedData = crypto.decryptDataUsingDerivedKey(encryptedData, crypto.getDerivedKey());
        if (decryptedData != null) {
            return extractAuthKey(decryptedData);
        }
        return null;
    }

    public static void setRemotePublicDHKey(GTContainerCrypto crypto, byte[] remotePublicKey) {
        try {
            crypto.setRemotePublicKey(remotePublicKey);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "setRemotePublicDHKey() - failed with exception:" + e.getMessage());
        }
    }

    public static String returnPublicDHKeyHash(GTContainerCrypto crypto, String appId) {
        return crypto.createPublicKeySignature(appId);
    }

    public static Serializable getSerializableIfValid(ValueHolder<Object> valueHolder) {
        // Non-serializable values, including null, come back as null.
        return valueHolder.getValue() instanceof Serializable ? (Serializable) valueHolder.getValue() : null;
    }

    public static void sendRemoteAuthErrorMessage(SideChannelSignallingImpl sideChannelSignalling, String appId, String sender, String senderApp, int errorCode, String errorMessage, boolean encrypted) {
        sendRemoteErrorMessage(sideChannelSignalling, appId, sender, senderApp, errorCode, errorMessage, null, true, encrypted, false, false);
    }

    public static void sendRemoteActErrorMessage(SideChannelSignallingImpl sideChannelSignalling, String appId, String sender, String senderApp, int errorCode, String errorMessage, boolean encrypted, boolean wipe) {
        // With encrypted true, wipe false gives isActivationError true and an ACT_RESP reply,
        // while wipe true gives isCSRError true and a CSR_RESP reply.
        sendRemoteErrorMessage(sideChannelSignalling, appId, sender, senderApp, errorCode, errorMessage, null, true, encrypted, !wipe, wipe);
    }

    public static void sendRemoteIccErrorMessage(SideChannelSignallingImpl sideChannelSignalling, String appId, String sender, String senderApp, int errorCode, String errorMessage, String requestId, boolean encrypted) {
        // authError is false here, and the caller's request id is forwarded in the reply.
        sendRemoteErrorMessage(sideChannelSignalling, appId, sender, senderApp, errorCode, errorMessage, requestId, false, encrypted, false, false);
    }

    public static void sendErrorMessageByKey(SideChannelSignallingImpl sideChannelSignallingImpl, String appId, String packageName, String senderApp, ProtocolVersion protocolVersion, int errorCode, String errorMessage, String requestId, MessageType messageType, boolean authError) {
        GTLog.DBGPRINTF(12, TAG, "sendErrorMessage() " + errorCode + " " + errorMessage + "\n");

        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("code", errorCode);
        params.put("message", errorMessage);
        if (requestId != null) {
            params.put("requestId", requestId);
        }
        // authError is added only when true, unlike sendRemoteErrorMessage, which always includes
        // it.
        if (authError) {
            params.put("authError", authError);
        }

        // Unlike sendRemoteErrorMessage, this target carries the caller's protocol version, and
        // the reply uses the given version and message type as they are.
        IccTarget target = new IccTarget(true, packageName, senderApp, senderApp, protocolVersion, appId);
        sideChannelSignallingImpl.sendSideChannelData(appId, target, "sc2", protocolVersion, messageType, params);
    }

    public static void sendRemoteErrorMessage(SideChannelSignallingImpl sideChannelSignalling, String appId, String sender, String senderApp, int errorCode, String errorMessage, String requestId, boolean authError, boolean encrypted, boolean isActivationError, boolean isCSRError) {
        GTLog.DBGPRINTF(12, TAG, "sendRemoteErrorMessage() " + errorCode + " " + errorMessage + "\n");

        Map<String, Object> params = new HashMap<String, Object>(3);
        params.put("code", errorCode);
        params.put("message", errorMessage);
        params.put("authError", authError);

        if (requestId != null) {
            params.put("requestId", requestId);
        }

        // The target carries no protocol version, and every reply below goes out as
        // ProtocolVersion.V1.
        IccTarget target = new IccTarget(true, sender, senderApp, null, null, appId);
        // Exactly one of the activation and CSR flags must be set to get ACT_RESP or CSR_RESP. An
        // unencrypted call, or one with both flags set, falls through to INTER_DEVICE_CON_RESP.
        // For example, encrypted true with both flags false gives CON_RESP.
        if (encrypted && !isActivationError && !isCSRError) {
            sideChannelSignalling.sendSideChannelData(appId, target, "sc2", ProtocolVersion.V1, MessageType.CON_RESP, params);

        } else {
            if (encrypted && isActivationError && !isCSRError) {
                sideChannelSignalling.sendSideChannelData(appId, target, "sc2", ProtocolVersion.V1, MessageType.ACT_RESP, params);

            } else {
                if (encrypted && !isActivationError && isCSRError) {
                    sideChannelSignalling.sendSideChannelData(appId, target, "sc2", ProtocolVersion.V1, MessageType.CSR_RESP, params);

                } else {
                    sideChannelSignalling.sendSideChannelData(appId, target, "sc2", ProtocolVersion.V1, MessageType.INTER_DEVICE_CON_RESP, params);
                }
            }
        }
    }
}
