package com.microsoft.intune.mam.policy.notification;

/** Stand-in for the Intune MAM SDK's notification: its type decides which receivers get it. */
public class MAMNotification {
    private final MAMNotificationType type;

    public MAMNotification(MAMNotificationType type) {
        this.type = type;
    }

    public MAMNotificationType getType() {
        return type;
    }
}
