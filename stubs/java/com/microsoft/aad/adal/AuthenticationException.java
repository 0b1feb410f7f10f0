package com.microsoft.aad.adal;

/** Stand-in for ADAL's authentication failure; a() is the error code. */
public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public ADALError a() {
        return code;
    }
}
