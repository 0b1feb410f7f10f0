/*
 * Connects Java and native code. methodA, methodB and methodC pass their arguments straight to
 * native methods and return what those give back. methodD and methodE forward container-wiped and
 * authorization-result events to the ContainerListener supplied at construction.
 */
package com.fenvera.ndkproxy;

import container.ContainerListener;

public class ControlInterface {

    /**
     * Set only by the constructor; methodD and methodE call it without a null check.
     */
    ContainerListener mCallback;

    public ControlInterface(ContainerListener callback) {
        mCallback = callback;
    }

    public void methodA(String issuer, String container, String username, String password, int daysuntilexpire) {
        nativeMethodA(issuer, container, username, password, daysuntilexpire);
    }

    public boolean methodB() {
        return nativeMethodB();
    }

    public String methodC() {
        return nativeMethodC();
    }

    public void methodD(String container) {
        mCallback.onContainerWiped(container);
    }

    public void methodE(boolean result, int resultcode) {
        mCallback.onAuthorizationResult(result, resultcode);
    }

    private native void nativeMethodA(String _issuer, String _container, String _username, String _password, int _daysuntilexpire);
    private native boolean nativeMethodB();
    private native String nativeMethodC();
}
