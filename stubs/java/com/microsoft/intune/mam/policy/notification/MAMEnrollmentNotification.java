package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

/** Stand-in for the Intune MAM SDK's enrolment-result notification. */
public class MAMEnrollmentNotification extends MAMNotification {
    private final MAMEnrollmentManager.Result result;

    public MAMEnrollmentNotification(MAMEnrollmentManager.Result result) {
        super(MAMNotificationType.MAM_ENROLLMENT_RESULT);
        this.result = result;
    }

    public MAMEnrollmentManager.Result getEnrollmentResult() {
        return result;
    }
}
