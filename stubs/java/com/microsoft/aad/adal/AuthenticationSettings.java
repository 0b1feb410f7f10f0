package com.microsoft.aad.adal;

/** Stand-in for ADAL's settings. The stand-in signs in without a broker, so setUseBroker only accepts the flag. */
public enum AuthenticationSettings {
    INSTANCE;

    public void setUseBroker(boolean useBroker) {
    }
}
