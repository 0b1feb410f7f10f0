package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.app.MAMComponents;

/** Stand-in for the Intune MAM SDK's user info: the primary user is the enrolled account, or null. */
public class MAMUserInfo {
    public String getPrimaryUser() {
        return MAMComponents.get(MAMEnrollmentManager.class).enrolledAccount();
    }
}
