/*
 * Holds a key-store AES key that needs user authentication, and starts fingerprint listening with
 * a cipher. getKey() yields the key a caller initialises a Cipher with. authenticate() passes that
 * cipher to FingerprintManager, and the callback receives it usable once a fingerprint matches.
 * The last CancellationSignal is kept so cancel() can stop the pending listen.
 */
package com.solmetro.gd.ndkproxy.auth.android;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.context.ContextHolder;

/**
 * The device's fingerprint sensor and the key only a recognised fingerprint unlocks (Android M
 * and later).
 */
public class BBDAndroidMAuthenticator {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "GDFingerprintKey";

    private CancellationSignal cancellation;

    public BBDAndroidMAuthenticator() {
    }

    /**
     * The AES/GCM key in the Android key store, created on first use; a cipher with it works only
     * after the user's fingerprint is recognised.
     */
    public SecretKey getKey() throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        try {
            // The Android key store needs load(null) before use; its IOException is rewrapped, so
            // callers handle only GeneralSecurityException.
            store.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        // An existing alias is reused, so the key persists across runs and data encrypted earlier
        // can still be decrypted.
        if (store.containsAlias(KEY_NAME)) {
            return (SecretKey) store.getKey(KEY_NAME, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // GCM with no padding; because user authentication is required and no validity period is
        // set, each cipher use needs a fresh fingerprint.
        generator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Listens for a fingerprint; when one is recognised the callback gets the cipher unlocked.
     */
    public void authenticate(Cipher cipher, FingerprintManager.AuthenticationCallback callback) {
        FingerprintManager manager = ContextHolder.getInstance().getContext().getSystemService(FingerprintManager.class);
        // Each call makes a new signal that replaces the previous one, so cancel() reaches only
        // the latest listen.
        cancellation = new CancellationSignal();
        manager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellation, 0, callback, null);
    }

    /** Stops listening; the callback then gets FINGERPRINT_ERROR_CANCELED. */
    public void cancel() {
        // Before any authenticate() call there is nothing to cancel.
        if (cancellation != null) {
            cancellation.cancel();
        }
    }
}
