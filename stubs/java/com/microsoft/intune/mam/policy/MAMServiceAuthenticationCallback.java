package com.microsoft.intune.mam.policy;

/** Stand-in for the Intune MAM SDK's callback through which enrolment asks the app for a token. */
public interface MAMServiceAuthenticationCallback {
    String acquireToken(String upn, String aadId, String resourceId);
}
