package com.microsoft.aad.adal;

/** Stand-in for ADAL's settings. p(boolean) is setUseBroker: the stand-in signs in without a broker, so it only accepts the flag. */
public enum AuthenticationSettings {
    INSTANCE;

    public void p(boolean useBroker) {
    }
}
