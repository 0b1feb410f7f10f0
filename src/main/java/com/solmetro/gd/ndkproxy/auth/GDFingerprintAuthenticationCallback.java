/*
 * Outcome callbacks for a fingerprint-gated cipher operation: lockout, timeout or error, or the
 * resulting bytes of a decrypt or an encrypt.
 */
package com.solmetro.gd.ndkproxy.auth;

/**
 * Receives the outcome of a fingerprint-gated encryption or decryption.
 */
public interface GDFingerprintAuthenticationCallback {

    void onSensorLockout();

    void onAuthenticationTimedOut();

    void onAuthenticationError(int errorCode, CharSequence errString);

    void onDecryptSuccess(byte[] data);

    /** The blob holds the IV and the encrypted data; decrypt takes it back. */
    void onEncryptSuccess(byte[] blob);
}
