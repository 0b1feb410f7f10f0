package com.microsoft.aad.adal;

/** Stand-in for ADAL's authentication failure, with its error code. */
public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public ADALError getCode() {
        return code;
    }
}
