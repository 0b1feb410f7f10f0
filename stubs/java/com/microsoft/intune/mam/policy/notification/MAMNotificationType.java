package com.microsoft.intune.mam.policy.notification;

/** Stand-in for the Intune MAM SDK's notification types: the ones the app registers for. */
public enum MAMNotificationType {
    MAM_ENROLLMENT_RESULT,
    REFRESH_APP_CONFIG,
    REFRESH_POLICY,
    WIPE_USER_DATA,
    MANAGEMENT_REMOVED
}
