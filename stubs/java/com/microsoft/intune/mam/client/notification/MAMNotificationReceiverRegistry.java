package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Intune MAM SDK's receiver registry: it delivers each notification to the
 * receivers registered for its type at that moment, in registration order.
 */
public class MAMNotificationReceiverRegistry {
    private final Map<MAMNotificationType, List<MAMNotificationReceiver>> receivers = new EnumMap<>(MAMNotificationType.class);

    public synchronized void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        List<MAMNotificationReceiver> list = receivers.computeIfAbsent(type, t -> new ArrayList<>());
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    public synchronized void unregisterReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        List<MAMNotificationReceiver> list = receivers.get(type);
        if (list != null) {
            list.remove(receiver);
        }
    }

    /** Stand-in service side: hands the notification to its receivers (called on the main looper). */
    public void deliver(MAMNotification notification) {
        List<MAMNotificationReceiver> targets;
        synchronized (this) {
            targets = new ArrayList<>(receivers.getOrDefault(notification.getType(), new ArrayList<>()));
        }
        for (MAMNotificationReceiver receiver : targets) {
            receiver.onReceive(notification);
        }
    }
}
