/*
 * Contract for a security backend that signs and verifies, encrypts and decrypts, and wraps and
 * unwraps data. It also reports support, enabled and locked state, can enable, lock, clear or
 * reset itself, and looks up a certificate chain from two strings. Boolean flags on the data
 * methods qualify each call.
 */
package com.solmetro.gd.utils;

import java.security.cert.Certificate;

public interface SecurityProvider {

	public abstract boolean isInitialised();

	public abstract byte[] sign(byte[] data, boolean large, boolean sensitiveContent);

	public abstract boolean verify(String sValue, boolean large, boolean sensitiveContent);

	public abstract byte[] encrypt(byte[] data, boolean sensitiveContent);

	public abstract byte[] decrypt(byte[] data, boolean sensitiveContent, boolean youSure);

	public abstract boolean isSupported();

	public abstract boolean isEnabled();

	public abstract boolean setEnabled(boolean enable);

	public abstract boolean isLocked();

	public abstract void lock();

	public abstract void clear();

	public abstract byte[] wrap(byte[] data, boolean inUI, boolean needHighSecurity);

	public abstract byte[] unwrap(byte[] data, boolean sensAuth, boolean secAuth);

	public abstract Certificate[] getCertificateChain(String string, String string2);

	public abstract void reset();

}
