package com.microsoft.intune.mam.policy.appconfig;

import com.microsoft.intune.mam.StandInSettings;

import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the Intune MAM SDK's app-config manager. The config is input read from
 * {@link StandInSettings} ({@code appconfig.<key>}); it belongs to the configured account, and
 * any other identity gets an empty config.
 */
public class MAMAppConfigManager {
    public MAMAppConfig getAppConfig(String identity) {
        Properties settings = StandInSettings.read();
        if (identity == null || !identity.equalsIgnoreCase(StandInSettings.account(settings))) {
            return new MAMAppConfig(Collections.emptyMap());
        }
        return new MAMAppConfig(StandInSettings.section(settings, "appconfig."));
    }
}
