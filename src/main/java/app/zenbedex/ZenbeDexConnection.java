/*
 * Holds the secured state for one package's link around a GTContainerCrypto object. It derives
 * separate encrypt and decrypt keys from the two DH public keys and gives each encryption a
 * counted nonce. It also signs and verifies the container identity, the client library version and
 * sequence numbers with a link key. createDHContainer must run before any method that touches
 * crypto. The remote public key must be set through setDHRemotePublicKey before keys can be
 * derived, and until then encrypt and decrypt return null.
 */
package app.zenbedex;

import android.annotation.SuppressLint;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ZenbeDexConnection {

    private static final String logTag = "ZenbeDexConnection";
    /**
     * Derived on the first encrypt or decrypt call and then cached for the life of the object.
     */
    private byte[] encryptKey;
    private byte[] decryptKey;

    private String packageName = null;

    /**
     * Null until createDHContainer is called; every method that uses it depends on that call.
     */
    private GTContainerCrypto crypto = null;

    /**
     * Stays -1 until setAuthSequenceID stores a value.
     */
    private int authSequenceId = -1;
    /**
     * Only encryptDataToSend advances it, through nextNonce.
     */
    private int nonceCounter = -1;

    String clientVersion = null;
    private String remoteDeviceId = null;

    public ZenbeDexConnection(String pkgName, boolean packageOnBlackList) {

        GTLog.DBGPRINTF(16, logTag, " GDWearZenbeDexConnection( ) packageName = " + pkgName + "\n");
        encryptKey = null;
        decryptKey = null;
        this.packageName = pkgName;
        nonceCounter = 0;
    }

    /**
     * Produces the big-endian four-byte form through DataOutputStream, so 1 becomes 00 00 00 01
     * and 258 becomes 00 00 01 02. It returns null if a write throws. Signing and verifying
     * sequence numbers both use this encoding.
     */
    private byte[] sequenceToBytes(int sequence) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] retBytes = null;
        try {
            dos.writeInt(sequence);
            dos.close();
            retBytes = bos.toByteArray();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retBytes;

    }

    /**
     * The local key takes our public key first and the peer's second; the remote key takes the
     * reverse. The peer builds its local key as its own key then ours, which matches our remote
     * input, so each side's encrypt key pairs with the other side's decrypt key. Returns null
     * while either public key is missing.
     */
    private byte[] deriveKey(boolean local) {
        GTLog.DBGPRINTF(16, logTag, " generateDerivedKey( )\n");
        byte[] keyData = null;
        byte[] myDHPublicKey = crypto.getPublicKey();
        byte[] remDHPublicKey = crypto.getRemotePublicKey();

        if ((myDHPublicKey != null) && (remDHPublicKey != null)) {
            if (local) {
                keyData = crypto.deriveKeyFromDHSharedKey(new String(myDHPublicKey, StandardCharsets.UTF_16) + new String(remDHPublicKey, StandardCharsets.UTF_16));
            } else {
                keyData = crypto.deriveKeyFromDHSharedKey(new String(remDHPublicKey, StandardCharsets.UTF_16) + new String(myDHPublicKey, StandardCharsets.UTF_16));
            }
        }

        return keyData;
    }

    @SuppressLint("DefaultLocale")
    private String nextNonce() {
        GTLog.DBGPRINTF(16, logTag, " getNonce( )\n");
        // Zero-pads to nine digits, so 0 gives "000000000" and 42 gives "000000042". From
        // 1000000000 on, the string is longer than nine characters.
        String nonceStr = String.format("%09d", nonceCounter);
        nonceCounter++;
        return nonceStr;
    }

    public synchronized void createDHContainer() {
        GTLog.DBGPRINTF(16, logTag, " createDHContainer( )\n");
        // Replaces any earlier crypto object; keys already cached in encryptKey and decryptKey are
        // kept.
        crypto = new GTContainerCrypto();
    }

    public synchronized byte[] decryptReceivedData(byte[] bodyData) {
        GTLog.DBGPRINTF(16, logTag, " decryptReceivedData( )\n");
        byte[] retBytes = null;

        // Derivation is retried on each call until both public keys are known, and null is
        // returned meanwhile.
        if (decryptKey == null) {
            decryptKey = deriveKey(false);
        }

        if (decryptKey != null) {
            retBytes = crypto.decryptDataUsingCCM(bodyData, decryptKey);
        }

        return retBytes;
    }

    public synchronized byte[] encryptDataToSend(byte[] bodyData) {
        GTLog.DBGPRINTF(16, logTag, " encryptDataToSend( )\n");
        byte[] retBytes = null;

        if (encryptKey == null) {
            encryptKey = deriveKey(true);
        }
        if (encryptKey != null) {
            // A nonce is used up only when a key exists, so calls made before key derivation do
            // not advance the counter.
            retBytes = crypto.encryptDataUsingCCM(bodyData, encryptKey, nextNonce());
        }

        return retBytes;
    }

    public synchronized int getAuthSequenceID() {
        GTLog.DBGPRINTF(16, logTag, " getAuthSequenceID( )\n");
        return authSequenceId;

    }

    /**
     * Signs the "container_id" bytes, then our public key, then the peer's, using the derived key.
     * Returns null if either public key is missing.
     */
    public synchronized String getContainerSignature() {
        String retString = null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] stream = "container_id".getBytes();
        byte[] myPubKey = crypto.getPublicKey();
        byte[] theirPubKey = crypto.getRemotePublicKey();

        if ((myPubKey == null) || (theirPubKey == null)) {
            return null;
        }

        byteArrayOutputStream.write(stream, 0, stream.length);
        byteArrayOutputStream.write(myPubKey, 0, crypto.getPublicKey().length);
        byteArrayOutputStream.write(theirPubKey, 0, crypto.getRemotePublicKey().length);
        retString = crypto.createSignature(crypto.getDerivedKey(), byteArrayOutputStream.toByteArray());
        return retString;
    }

    public synchronized byte[] getDHContainer() {
        GTLog.DBGPRINTF(16, logTag, " getDHContainer( )\n");
        return crypto.getPublicKey();
    }

    public synchronized String getDHLocalPublicKeySignature(String linkKey) {
        GTLog.DBGPRINTF(16, logTag, " getDHLocalPublicKeySigniture( )\n");
        return ICCCoreProtocolHelpers.returnPublicDHKeyHash(crypto, linkKey);
    }

    public synchronized String getClientLibrarySignature(String linkKey, String clientLibraryVersion) {
        GTLog.DBGPRINTF(16, logTag, " getGDClientLibraryVersionSignature( )\n");
        return crypto.createSignature(linkKey, clientLibraryVersion.getBytes());
    }

    public synchronized String getGDClientVersion() {
        GTLog.DBGPRINTF(16, logTag, " getGDClientVersion( )\n");
        return clientVersion;
    }

    public synchronized String getPackageName() {
        return packageName;
    }

    public synchronized String getRemoteDeviceID() {
        GTLog.DBGPRINTF(16, logTag, " getRemoteDeviceID( )\n");
        return remoteDeviceId;
    }

    public synchronized String getSequenceNumberSignature(String linkKey, int sequenceID) {
        GTLog.DBGPRINTF(16, logTag, " getSequenceNumberSignature( )\n");
        return crypto.createSignature(linkKey, sequenceToBytes(sequenceID));
    }

    public synchronized void setAuthSequenceID(int sequence) {
        GTLog.DBGPRINTF(16, logTag, " setAuthSequenceID( ) sequence ID = " + sequence + "\n");
        authSequenceId = sequence;
    }

    /**
     * Returns false instead of throwing when crypto rejects the key. An exception from a crypto
     * object not yet created is caught the same way.
     */
    public synchronized boolean setDHRemotePublicKey(byte[] data) {
        GTLog.DBGPRINTF(16, logTag, " setDHRemotePublicKey( )\n");
        boolean retValue = false;

        try {
            crypto.setRemotePublicKey(data);
            retValue = true;
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, logTag, "processConReq(): " + e.getMessage() + "\n");

        }

        return retValue;
    }

    public synchronized void setGDClientVersion(String clientVersion) {
        GTLog.DBGPRINTF(16, logTag, " setGDClientVersion( ) GDClientLibraryVersion = "
                + clientVersion + "\n");
        this.clientVersion = clientVersion;
    }

    public synchronized void setRemoteDeviceID(String deviceID) {
        GTLog.DBGPRINTF(16, logTag, " setRemoteDeviceID( ) remote Device ID = "
                + deviceID + "\n");
        remoteDeviceId = deviceID;
    }

    /**
     * A null or empty signature or link key returns false without touching crypto.
     */
    public synchronized boolean verifyGDClientLibraryVersion(String clientVersion, String signature, String linkKey) {
        GTLog.DBGPRINTF(16, logTag, " verifyGDClientLibraryVersion( )\n");
        boolean retBoolean = false;

        if ((signature == null) || (signature.equals("")) || (linkKey == null) || (linkKey.equals(""))) {
            GTLog.DBGPRINTF(16, logTag, " verifyGDClientLibraryVersion( ) cant validate signature\n");
        } else {
            retBoolean = crypto.verifyRemoteSignature(signature, clientVersion.getBytes(), linkKey);
        }
        return retBoolean;
    }

    /**
     * Rebuilds the data the peer signed: "container_id", the peer's key, then ours. That is the
     * peer's own-key-then-remote-key order from getContainerSignature. A null or empty signature
     * returns false before any key is read.
     */
    public synchronized boolean verifyRemoteContainerSignature(String signature) {
        GTLog.DBGPRINTF(16, logTag, " verifyRemoteContainerSignature( )\n");
        boolean retValue = false;

        if ((signature == null) || (signature.equals(""))) {
            GTLog.DBGPRINTF(16, logTag, " verifyRemoteContainerSignature( ) Remote Signature invalid\n");
            return retValue;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] stream = "container_id".getBytes();
        byteArrayOutputStream.write(stream, 0, stream.length);
        byteArrayOutputStream.write(crypto.getRemotePublicKey(), 0, crypto.getRemotePublicKey().length);
        byteArrayOutputStream.write(crypto.getPublicKey(), 0, crypto.getPublicKey().length);

        retValue = crypto.verifyRemoteSignature(signature, byteArrayOutputStream.toByteArray(), crypto.getDerivedKey());

        GTLog.DBGPRINTF(16, logTag, " verifyRemoteContainerSignature( ) match = "
                + retValue + "\n");

        return retValue;

    }

    public synchronized boolean verifyRemotePublicKeySignature(String signature, byte[] publicKey, String linkKey) {
        GTLog.DBGPRINTF(16, logTag, " verifyRemotePublicKeySignature( )\n");
        return crypto.verifyRemoteSignature(signature, publicKey, linkKey);
    }

    /**
     * Each missing or empty input is logged separately and returns false. Otherwise the sequence
     * is encoded as in getSequenceNumberSignature, so both sides check the same four bytes;
     * sequence 5 is 00 00 00 05 on each end.
     */
    public synchronized boolean verifySequenceNumberSignature(int sequenceID, String sequenceNumberSignature, String linkKey) {
        GTLog.DBGPRINTF(16, logTag, " verifySequenceNumberSignature( )\n");
        boolean retValue = false;

        if ((linkKey == null)) {
            GTLog.DBGPRINTF(12, logTag, " verifySequenceNumberSignature( ) cant validate signature LinkKey NULL\n");
        } else if (linkKey.equals("")) {
            GTLog.DBGPRINTF(12, logTag, " verifySequenceNumberSignature( ) cant validate signature LinkKey Empty\n");
        } else if ((sequenceNumberSignature == null)) {
            GTLog.DBGPRINTF(12, logTag, " verifySequenceNumberSignature( ) cant validate signature Signature NULL\n");
        } else if (sequenceNumberSignature.equals("")) {
            GTLog.DBGPRINTF(12, logTag, " verifySequenceNumberSignature( ) cant validate signature Signature Empty\n");
        } else {
            byte[] sequenceData = sequenceToBytes(sequenceID);
            retValue = crypto.verifyRemoteSignature(sequenceNumberSignature, sequenceData, linkKey);
        }
        return retValue;
    }

}
