/*
 * Runs encrypt and decrypt operations through fingerprint-gated crypto logic and reports the
 * results and fingerprint errors to a GDFingerprintAuthenticationCallback. Each obtain method
 * builds an anonymous FingerprintCryptoLogic that overrides initCipher to set the cipher mode and
 * parameters, and transform to run doFinal and deliver the output. FingerprintCryptoLogic turns
 * lockout, timeout and cancel error codes into their own callbacks. Encryption lets the cipher
 * pick the IV and packs it with the ciphertext through toBlob, which decryption needs to rebuild
 * the cipher parameters.
 */
package com.solmetro.gd.ndkproxy.auth.handler;

import android.hardware.fingerprint.FingerprintManager;

import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.BBDAndroidMAuthenticator;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class AndroidMFingerprintAuthenticationHandler extends AbstractCommonAuthenticationHandler {

    /**
     * Tag length in bits as GCMParameterSpec expects it, so 128 means a 16-byte authentication
     * tag.
     */
    private static final int AUTHENTICATION_TAG_LENGTH = 128;

    abstract class FingerprintCryptoLogic extends CryptoLogic {
        public FingerprintCryptoLogic(GDFingerprintAuthenticationCallback authenticationCallback) {
            super(authenticationCallback);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // The base handling runs first, before the code is mapped to one of the specific
            // callbacks below.
            super.onAuthenticationError(errorCode, errString);
            switch (errorCode) {
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                    getAuthenticationCallback().onSensorLockout();
                    break;
                case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                    getAuthenticationCallback().onAuthenticationTimedOut();
                    break;
                case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                    onFingerprintCancelled();
                    break;

                // Any code other than lockout, timeout or cancel reaches the generic error
                // callback with its original code and message.
                default:
                    getAuthenticationCallback().onAuthenticationError(errorCode, errString);
                    break;
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(Cipher cipher) {
            super.onAuthenticationSucceeded(cipher);
        }

    }

    public AndroidMFingerprintAuthenticationHandler() throws Exception {
        super();
        // Assigns the inherited authenticator field after the base constructor has finished.
        bbdAndroidAuthenticator = new BBDAndroidMAuthenticator();
    }

    @Override
    public int getHandlerType() {
        return 196608;
    }

    @Override
    protected CryptoLogic obtainDecryptCryptologic(final GDFingerprintAuthenticationCallback callback, final byte[] iv, final byte[] data) {
        // Built once and cached until the operation ends (the base then clears it), so the
        // callback, iv and data of that operation's first call are kept.
        if (decryptCryptoLogic == null) {
            decryptCryptoLogic = new FingerprintCryptoLogic(callback) {

                @Override
                protected void initCipher(Cipher cipher, SecretKey key, boolean useIV) throws GeneralSecurityException {
                    // With useIV the stored iv goes into an IvParameterSpec. Without it, the same
                    // bytes become the GCM nonce with a 128-bit tag, and doFinal then throws
                    // AEADBadTagException if the tag does not match.
                    if (useIV) {
                        IvParameterSpec ivSpec = new IvParameterSpec(iv);
                        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                    } else {
                        GCMParameterSpec gcmSpec = new GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv);
                        cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
                    }
                }

                @Override
                protected void transform(Cipher cipher) throws GeneralSecurityException {
                    // onDecryptSuccess is reached only when doFinal returns, so a bad tag or
                    // padding error leaves the callback untouched.
                    byte[] decryptedData = cipher.doFinal(data);
                    callback.onDecryptSuccess(decryptedData);
                }
            };
        }
        return decryptCryptoLogic;
    }

    @Override
    protected CryptoLogic obtainEncryptCryptologic(final GDFingerprintAuthenticationCallback callback, final byte[] data) {
        if (encryptCryptoLogic == null) {
            encryptCryptoLogic = new FingerprintCryptoLogic(callback) {
                @Override
                protected void initCipher(Cipher cipher, SecretKey key, boolean useIV) throws GeneralSecurityException {
                    // No IV or spec is passed in either branch, so the cipher generates its own
                    // IV, which transform reads back.
                    if (useIV) {
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                    } else {
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                    }
                }

                @Override
                protected void transform(Cipher cipher) throws GeneralSecurityException {
                    byte[] encryptedData = cipher.doFinal(data);
                    // Read after doFinal to get the IV this encryption used. Decryption cannot
                    // rebuild the cipher parameters without it, so it is packed into the blob.
                    byte[] iv = cipher.getIV();

                    byte[] blob = toBlob(iv, encryptedData);
                    // When toBlob yields null, no success callback is made.
                    if (blob != null) {
                        callback.onEncryptSuccess(blob);
                    }
                }
            };
        }
        return encryptCryptoLogic;
    }

    @Override
    public int getUiUnlockType() {
        return 1;
    }

    @Override
    public boolean isListeningForFingerprint() {
        // Reports the inherited isListening flag.
        return isListening;
    }

    @Override
    public boolean shouldRestartListenOnError() {
        return false;
    }
}
