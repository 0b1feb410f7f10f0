package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;

/** Stand-in for the Intune MAM SDK's notification receiver. */
public interface MAMNotificationReceiver {
    boolean onReceive(MAMNotification notification);
}
