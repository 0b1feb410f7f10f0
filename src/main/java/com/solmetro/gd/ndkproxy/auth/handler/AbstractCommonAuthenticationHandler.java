/*
 * Runs one fingerprint-gated cipher operation at a time. encrypt or decrypt asks the subclass for
 * a CryptoLogic, and listen builds an AES/GCM cipher, lets that logic initialise it with the
 * authenticator's key, and hands both to the authenticator. The logic's callbacks then end the
 * operation and transform the data with the unlocked cipher. isListening and the two logic fields
 * are the shared state that finish clears. The inner CryptoLogic can reach that state because it
 * is a non-static inner class. Encrypted output and decrypt input share one blob layout: toBlob
 * builds it and decrypt splits it.
 */
package com.solmetro.gd.ndkproxy.auth.handler;

import android.hardware.fingerprint.FingerprintManager;

import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.BBDAndroidMAuthenticator;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Base of the fingerprint authentication handlers, which native code creates by handler type:
 * encrypt and decrypt run with the authenticator's key once the user's fingerprint unlocks it,
 * and the result goes to the caller's callback. One operation at a time.
 */
public abstract class AbstractCommonAuthenticationHandler {

    /**
     * listen creates a fresh Cipher of this transformation for every operation, for encrypt and
     * decrypt alike.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * This class never assigns this field. listen and cancel need it set, or they throw
     * NullPointerException.
     */
    protected BBDAndroidMAuthenticator bbdAndroidAuthenticator;
    /**
     * This class never assigns either logic field. finish sets both to null at the end of every
     * operation.
     */
    protected CryptoLogic decryptCryptoLogic;
    protected CryptoLogic encryptCryptoLogic;
    /**
     * Set just before the authenticator starts and cleared by finish. cancel alone does not clear
     * it.
     */
    protected boolean isListening;

    public AbstractCommonAuthenticationHandler() throws Exception {
    }

    public abstract int getHandlerType();

    protected abstract CryptoLogic obtainDecryptCryptologic(GDFingerprintAuthenticationCallback callback, byte[] iv, byte[] data);

    protected abstract CryptoLogic obtainEncryptCryptologic(GDFingerprintAuthenticationCallback callback, byte[] data);

    public abstract int getUiUnlockType();

    public abstract boolean isListeningForFingerprint();

    public abstract boolean shouldRestartListenOnError();

    /** Encrypts data after a recognised fingerprint; the callback gets the blob. */
    public void encrypt(GDFingerprintAuthenticationCallback callback, byte[] data) {
        // The logic from the subclass carries the data and the caller's callback through the whole
        // operation.
        listen(obtainEncryptCryptologic(callback, data));
    }

    /** Decrypts a blob that encrypt gave, after a recognised fingerprint. */
    public void decrypt(GDFingerprintAuthenticationCallback callback, byte[] blob) {
        // The first byte is the IV length as toBlob wrote it. For example, with a 12-byte IV,
        // bytes 1 to 12 are the IV and everything from byte 13 on is the ciphertext. An empty blob
        // throws ArrayIndexOutOfBoundsException here.
        int ivLength = blob[0];
        listen(obtainDecryptCryptologic(callback, Arrays.copyOfRange(blob, 1, 1 + ivLength),
                Arrays.copyOfRange(blob, 1 + ivLength, blob.length)));
    }

    public void cancel() {
        // This only asks the authenticator to stop. isListening and the logic fields stay set
        // until a CryptoLogic callback runs finish.
        bbdAndroidAuthenticator.cancel();
    }

    /** The IV's length in one byte, the IV, then the data; null without an IV. */
    protected byte[] toBlob(byte[] iv, byte[] data) {
        // A null IV returns before data is read, so data may then be null too.
        if (iv == null) {
            return null;
        }
        // For example, a 12-byte IV and 20 bytes of data give a 33-byte blob.
        byte[] blob = new byte[1 + iv.length + data.length];
        // IV lengths up to 127 come back unchanged in decrypt, which reads this byte as a signed
        // value.
        blob[0] = (byte) iv.length;
        System.arraycopy(iv, 0, blob, 1, iv.length);
        System.arraycopy(data, 0, blob, 1 + iv.length, data.length);
        return blob;
    }

    private void listen(CryptoLogic logic) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            logic.initCipher(cipher, bbdAndroidAuthenticator.getKey(), false);
            // Set before authenticate, so that if a callback runs inside that call and clears the
            // flag through finish, nothing here sets it again afterwards.
            isListening = true;
            bbdAndroidAuthenticator.authenticate(cipher, logic);
        } catch (GeneralSecurityException e) {
            // If the cipher cannot be created or initialised, the operation ends through the
            // logic's own error path, which runs finish in the base version.
            logic.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS, e.toString());
        }
    }

    /** Ends the operation, so the next one gets its own crypto logic. */
    private void finish() {
        isListening = false;
        decryptCryptoLogic = null;
        encryptCryptoLogic = null;
    }

    /**
     * One operation: sets up the cipher, and on a recognised fingerprint transforms the data with
     * it. Errors and cancellation end the operation; a finger not recognised keeps listening.
     */
    protected abstract class CryptoLogic extends FingerprintManager.AuthenticationCallback {
        /**
         * The base CryptoLogic uses the caller's callback only to report a failed transform.
         */
        private final GDFingerprintAuthenticationCallback authenticationCallback;

        public CryptoLogic(GDFingerprintAuthenticationCallback authenticationCallback) {
            this.authenticationCallback = authenticationCallback;
        }

        public GDFingerprintAuthenticationCallback getAuthenticationCallback() {
            return authenticationCallback;
        }

        /**
         * This is not an AuthenticationCallback override. It is called directly, and it only ends
         * the operation.
         */
        public void onFingerprintCancelled() {
            finish();
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            finish();
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Takes the cipher out of the result's CryptoObject and passes it to the Cipher
            // overload below.
            onAuthenticationSucceeded(result.getCryptoObject().getCipher());
        }

        public void onAuthenticationSucceeded(Cipher cipher) {
            // finish runs before transform, so the handler is already reset if transform throws or
            // if the caller's callback starts a new operation.
            finish();
            try {
                transform(cipher);
            } catch (GeneralSecurityException e) {
                // A transform failure reaches the caller as FINGERPRINT_ERROR_UNABLE_TO_PROCESS
                // with the exception's text.
                authenticationCallback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS, e.toString());
            }
        }

        /**
         * Runs in listen before the fingerprint is asked for. transform runs at most once, after a
         * success.
         */
        protected abstract void initCipher(Cipher cipher, SecretKey key, boolean useIV) throws GeneralSecurityException;

        protected abstract void transform(Cipher cipher) throws GeneralSecurityException;
    }
}
