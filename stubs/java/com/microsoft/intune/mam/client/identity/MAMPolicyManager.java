package com.microsoft.intune.mam.client.identity;

import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.policy.AppPolicy;

import java.util.Properties;

/**
 * Stand-in for the Intune MAM SDK's policy manager. The policy is input read from
 * {@link StandInSettings}: {@code save.<SaveLocation>=false} forbids that location for the
 * configured account; other users and unlisted locations are allowed.
 */
public final class MAMPolicyManager {
    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy() {
        return (location, user) -> {
            Properties settings = StandInSettings.read();
            return user == null || !user.equalsIgnoreCase(StandInSettings.account(settings))
                    || !"false".equalsIgnoreCase(settings.getProperty("save." + location.name(), "").trim());
        };
    }
}
