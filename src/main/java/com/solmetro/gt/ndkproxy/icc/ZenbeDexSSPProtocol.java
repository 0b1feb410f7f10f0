/*
 * Keeps one pairing run's state; createDHContainer must come first, since every other step except
 * the nonce methods uses the container. The expected order is: public keys swapped, nonces
 * generated, commitments made and checked, DH commitments swapped and checked, then the validation
 * code and the link key. Each commitment is verified by rebuilding the peer's inputs with local
 * and remote swapped, so both sides hash identical bytes. clearValues ends a run; a new one needs
 * createDHContainer again.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Inter-device pairing in the manner of simple secure pairing, over a GTContainerCrypto: both
 * devices swap DH public keys; the responder commits to its nonce before the nonces are swapped,
 * both show a six-digit validation code the user compares, and each proves the shared DH key with
 * a DH commitment before the link key is derived. Keys, nonces and commitments travel as Base64
 * strings. Commitments are HMACs keyed by the nonce (or by the DH key), over the sender's public
 * key followed by the receiver's.
 */
public final class ZenbeDexSSPProtocol {
    private static final String TAG = "ZenbeDexSSPProtocol";
    /**
     * One generator is shared by all instances.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Null before createDHContainer and after clearValues; any step that uses the container then
     * throws NullPointerException.
     */
    private GTContainerCrypto container;
    private byte[] localNonce;
    private byte[] remoteNonce;
    private String localCommitment;
    private String remoteCommitment;
    private String localDHCommitment;
    private String remoteDHCommitment;
    private String remoteDeviceID;
    private String linkKey;
    private String validationCode;

    public void createDHContainer() {
        container = new GTContainerCrypto();
    }

    public String getLocalDHPublicKey() {
        return encode(container.getPublicKey());
    }

    public void setRemoteDHPublicKey(String key) {
        try {
            // A key that fails to decode or to set is only logged, so the remote key stays
            // whatever it was before.
            container.setRemotePublicKey(Base64.decode(key, Base64.NO_WRAP));
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "setRemoteDHPublicKey() " + e + "\n");
        }
    }

    public void setRemoteDeviceID(String deviceID) {
        remoteDeviceID = deviceID;
    }

    public void generateRandomNonce() {
        // Nonces are 16 random bytes.
        localNonce = new byte[16];
        random.nextBytes(localNonce);
    }

    public String getLocalNonce() {
        return encode(localNonce);
    }

    public void setRemoteRandomNonce(String nonce) {
        // Android's Base64.decode throws IllegalArgumentException on bad input, and it is not
        // caught here.
        remoteNonce = Base64.decode(nonce, Base64.NO_WRAP);
    }

    public void computeLocalCommitment() {
        localCommitment = container.createSignature(localNonce, keys(true));
    }

    public String getLocalCommitment() {
        return localCommitment;
    }

    public void setRemoteCommitment(String commitment) {
        remoteCommitment = commitment;
    }

    /**
     * The commitment received earlier must match the nonce the peer has now revealed.
     */
    public boolean confirmCommitment() {
        // keys(false) gives the peer's key followed by our own, which is exactly the peer's
        // own-then-remote order when it made the commitment.
        return remoteNonce != null && container.verifyRemoteSignature(remoteCommitment, keys(false), remoteNonce);
    }

    public void computeDHCommitment() {
        // The data is local nonce, remote nonce, own key, peer key. The peer verifies using its
        // remote, local, peer and own values, which are the same bytes.
        localDHCommitment = container.createSignature(container.getDerivedKey(), concat(localNonce, remoteNonce, keys(true)));
    }

    public String getLocalDHCommitment() {
        return localDHCommitment;
    }

    public void setRemoteDHCommitment(String commitment) {
        remoteDHCommitment = commitment;
    }

    public boolean isRemoteCommitmentSet() {
        // Only the DH commitment is checked here, not the nonce commitment.
        return remoteDHCommitment != null;
    }

    public boolean confirmDHCommitment() {
        return container.verifyRemoteSignature(remoteDHCommitment, concat(remoteNonce, localNonce, keys(false)), container.getDerivedKey());
    }

    /**
     * Both devices put the initiator's values first, so they compute the same code.
     */
    public void calculateValidationCode(boolean initiator) {
        // The initiator's keys(true) and the responder's keys(false) both give initiator key then
        // responder key, so the MAC input matches on both devices.
        String mac = container.createSignature(concat(initiatorFirst(initiator, localNonce, remoteNonce)), keys(initiator));
        // The first four bytes of the MAC are read as a big-endian int, with the sign bit cleared
        // so the value is non-negative. For example 0x0012D687 is 1234567, which leaves 234567
        // after the modulo; a value of 42 is printed as "000042".
        int value = ByteBuffer.wrap(Base64.decode(mac, Base64.NO_WRAP)).getInt() & 0x7fffffff;
        validationCode = String.format(Locale.US, "%06d", value % 1000000);
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void calculateLinkKey(boolean initiator) {
        // Keyed by the shared DH key over the nonces in initiator order, so both devices derive
        // the same link key.
        linkKey = container.createSignature(container.getDerivedKey(), concat(initiatorFirst(initiator, localNonce, remoteNonce)));
    }

    public String getLinkKey() {
        return linkKey;
    }

    public void clearValues() {
        container = null;
        localNonce = null;
        remoteNonce = null;
        localCommitment = null;
        remoteCommitment = null;
        localDHCommitment = null;
        remoteDHCommitment = null;
        remoteDeviceID = null;
        linkKey = null;
        validationCode = null;
    }

    /**
     * Own public key then the peer's (local), or the peer's then own.
     */
    private byte[] keys(boolean local) {
        byte[] own = container.getPublicKey();
        byte[] peer = container.getRemotePublicKey();
        return local ? concat(own, peer) : concat(peer, own);
    }

    private static byte[][] initiatorFirst(boolean initiator, byte[] local, byte[] remote) {
        return initiator ? new byte[][] {local, remote} : new byte[][] {remote, local};
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            // Null parts count as empty, so a missing nonce shortens the data instead of throwing.
            length += part == null ? 0 : part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            if (part != null) {
                buffer.put(part);
            }
        }
        // The buffer was allocated to the exact total, so the backing array is the full result.
        return buffer.array();
    }

    private static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
