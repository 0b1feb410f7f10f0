/*
 * Declares native methods only. The two static self-tests return their result as a boolean, and
 * the two instance methods take nothing and return nothing.
 */
package com.solmetro.gd.ndkproxy.util;

/**
 * Native secure-storage self-tests run by the device security sensor (through WindowSwitchBridge).
 */
public class WindowControl {
    protected native void finishNative();
    protected native void ndkInit();
    /**
     * Secure file-storage self-test; true when it passes.
     */
    protected static native boolean switchWindow1();
    /**
     * Secure DB-storage self-test; true when it passes.
     */
    protected static native boolean switchWindow2();
}
