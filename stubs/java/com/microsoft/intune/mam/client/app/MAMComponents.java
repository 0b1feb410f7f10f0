package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Intune MAM SDK's component lookup: one working instance of each component the app asks for. */
public final class MAMComponents {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<>();

    static {
        COMPONENTS.put(MAMEnrollmentManager.class, new MAMEnrollmentManager());
        COMPONENTS.put(MAMUserInfo.class, new MAMUserInfo());
        COMPONENTS.put(MAMAppConfigManager.class, new MAMAppConfigManager());
        COMPONENTS.put(MAMNotificationReceiverRegistry.class, new MAMNotificationReceiverRegistry());
    }

    private MAMComponents() {
    }

    public static <T> T get(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }
}
