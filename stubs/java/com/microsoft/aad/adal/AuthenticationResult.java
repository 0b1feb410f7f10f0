package com.microsoft.aad.adal;

import java.util.Date;

/**
 * Stand-in for ADAL's result: h() access token, D() status, F() user info, E() tenant id,
 * x() expiry (only logged).
 */
public class AuthenticationResult {
    public enum AuthenticationStatus {
        Succeeded
    }

    private final String accessToken;
    private final UserInfo userInfo;
    private final String tenantId;
    private final Date expiresOn;

    AuthenticationResult(String accessToken, UserInfo userInfo, String tenantId, Date expiresOn) {
        this.accessToken = accessToken;
        this.userInfo = userInfo;
        this.tenantId = tenantId;
        this.expiresOn = expiresOn;
    }

    public String h() {
        return accessToken;
    }

    public AuthenticationStatus D() {
        return AuthenticationStatus.Succeeded;
    }

    public UserInfo F() {
        return userInfo;
    }

    public String E() {
        return tenantId;
    }

    public Date x() {
        return expiresOn;
    }
}
