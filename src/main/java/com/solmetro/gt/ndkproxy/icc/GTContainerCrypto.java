/*
 * Holds one side of a key exchange and the symmetric operations built on it. The key pair exists
 * from construction, and setRemotePublicKey turns the peer's encoded key into the shared secret.
 * getDerivedKey and deriveKeyFromDHSharedKey turn that secret into keys for the package and
 * signature methods. Both encrypt forms go through seal and both decrypt forms go through
 * decryptDataUsingDerivedKey, so they share one package layout. State is per instance, and a later
 * setRemotePublicKey replaces the secret.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Diffie-Hellman container for one peer, on JCE: an elliptic-curve (P-256) key pair made at
 * construction, the shared secret once the peer's public key is set, AES-GCM packages and
 * HMAC-SHA256 signatures. Public keys travel X.509-encoded; a package is its 12-byte nonce
 * followed by the ciphertext. Encrypt and decrypt return null on failure, so a package sealed for
 * another container is recognised and the caller can fall back to its backup container.
 */
public final class GTContainerCrypto {
    private static final String TAG = "GTContainerCrypto";
    /**
     * The GCM nonce length, which is also the offset where the ciphertext starts in a package.
     */
    private static final int NONCE_LENGTH = 12;
    /**
     * One generator shared by all instances, for key pairs and nonces.
     */
    private static final SecureRandom random = new SecureRandom();

    private final KeyPair keyPair;
    private byte[] remotePublicKey;
    private byte[] sharedSecret;

    public GTContainerCrypto() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve. A provider without it makes construction throw
            // IllegalStateException.
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getPublicKey() {
        // getEncoded gives the X.509 form that the peer's setRemotePublicKey decodes.
        return keyPair.getPublic().getEncoded();
    }

    public byte[] getRemotePublicKey() {
        return remotePublicKey;
    }

    /**
     * Agrees the shared secret with the peer's key; a missing or malformed key throws.
     */
    public void setRemotePublicKey(byte[] key) throws Exception {
        if (key == null) {
            throw new InvalidKeyException("remote public key missing");
        }
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        // The peer key must be an EC key on the same curve. Otherwise this line throws, and the
        // earlier secret and remote key stay in place.
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)), true);
        sharedSecret = agreement.generateSecret();
        // Stored as a copy, and only after the secret was agreed, so the two fields always come
        // from the same peer key.
        remotePublicKey = key.clone();
    }

    /**
     * SHA-256 of the shared secret (an AES-256 key); null until the remote key is set.
     */
    public byte[] getDerivedKey() {
        if (sharedSecret == null) {
            return null;
        }
        try {
            // The 32-byte digest is a valid AES-256 key for the encrypt and decrypt methods.
            return MessageDigest.getInstance("SHA-256").digest(sharedSecret);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A key bound to the label as well as to the shared secret, so each label gives its own key.
     */
    public byte[] deriveKeyFromDHSharedKey(String label) {
        // HMAC-SHA256 keyed by the secret over the label's UTF-8 bytes gives 32 bytes. A null
        // label throws NullPointerException.
        return sharedSecret == null ? null : hmac(sharedSecret, label.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encryptDataUsingDerivedKey(byte[] data, byte[] key) {
        byte[] nonce = new byte[NONCE_LENGTH];
        // A fresh random nonce per call, so sealing the same data twice gives different packages.
        random.nextBytes(nonce);
        return seal(data, key, nonce);
    }

    public byte[] decryptDataUsingDerivedKey(byte[] data, byte[] key) {
        // A null argument, or data shorter than a nonce, is rejected before Cipher is used. A
        // package that is only a nonce still fails below, because GCM needs its 16-byte tag.
        if (data == null || key == null || data.length < NONCE_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce. The 128-bit tag length must match the one seal
            // uses.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
            // doFinal checks the tag, so a wrong key, a key from another container or altered
            // bytes raise AEADBadTagException, which is caught below and gives null.
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            GTLog.DBGPRINTF(12, TAG, "decrypt failed: " + e + "\n");
            return null;
        }
    }

    /**
     * The inter-device form takes the caller's nonce. JCE has no CCM mode, so the same
     * authenticated AES-GCM package is used, with the nonce carried at its front.
     */
    public byte[] encryptDataUsingCCM(byte[] data, byte[] key, String nonce) {
        // The nonce string's UTF-8 bytes are cut or zero-padded to 12. For example, "abc" gives
        // its 3 bytes followed by 9 zero bytes, and anything past byte 12 is dropped.
        return seal(data, key, Arrays.copyOf(nonce.getBytes(StandardCharsets.UTF_8), NONCE_LENGTH));
    }

    public byte[] decryptDataUsingCCM(byte[] data, byte[] key) {
        // Same layout as the derived-key package, because seal puts the nonce first in both.
        return decryptDataUsingDerivedKey(data, key);
    }

    public String createPublicKeySignature(String appId) {
        // Uses the app ID as the HMAC key and signs this side's encoded public key.
        return createSignature(appId, getPublicKey());
    }

    public String createSignature(String key, byte[] data) {
        // A null key string gives null instead of throwing.
        return key == null ? null : createSignature(key.getBytes(StandardCharsets.UTF_8), data);
    }

    /**
     * Base64 of HMAC-SHA256(key, data); null when the key is unusable.
     */
    public String createSignature(byte[] key, byte[] data) {
        byte[] mac = hmac(key, data);
        // NO_WRAP keeps the text on one line; a 32-byte MAC becomes 44 characters.
        return mac == null ? null : Base64.encodeToString(mac, Base64.NO_WRAP);
    }

    public boolean verifyRemoteSignature(String signature, byte[] data, String key) {
        // Recomputes the signature with the given key and compares; a null signature or unusable
        // key gives false.
        return matches(signature, createSignature(key, data));
    }

    public boolean verifyRemoteSignature(String signature, byte[] data, byte[] key) {
        return matches(signature, createSignature(key, data));
    }

    private static boolean matches(String signature, String expected) {
        // Both must be non-null, so two missing signatures do not count as a match.
        // MessageDigest.isEqual compares the full byte arrays.
        return signature != null && expected != null
                && MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] seal(byte[] data, byte[] key, byte[] nonce) {
        // Null input gives null, like the other failures.
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            // copyOf puts the nonce first and makes room for the ciphertext with its 16-byte tag.
            // For example, 5 bytes of data give 12 + 21 = 33 bytes.
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            GTLog.DBGPRINTF(12, TAG, "encrypt failed: " + e + "\n");
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        // An empty key is rejected here because SecretKeySpec would throw IllegalArgumentException
        // for it, which the catch below does not cover.
        if (key == null || key.length == 0 || data == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
