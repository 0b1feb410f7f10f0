package com.microsoft.aad.adal;

import java.util.Date;

/**
 * Stand-in for ADAL's result: the access token, status, user info, tenant id and expiry (only
 * logged).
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

    public String getAccessToken() {
        return accessToken;
    }

    public AuthenticationStatus getStatus() {
        // Always Succeeded here; ADAL's status can also be Cancelled or Failed.
        return AuthenticationStatus.Succeeded;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }
}
