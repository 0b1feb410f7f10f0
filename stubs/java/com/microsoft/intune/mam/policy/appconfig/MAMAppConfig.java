package com.microsoft.intune.mam.policy.appconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Intune MAM SDK's app config of one user. */
public class MAMAppConfig implements MAMAppConfigBase {
    private final Map<String, String> entry;

    MAMAppConfig(Map<String, String> entry) {
        this.entry = entry;
    }

    @Override
    public List<Map<String, String>> getFullData() {
        List<Map<String, String>> data = new ArrayList<>();
        // This stub gives at most one map, unlike the SDK's one per targeted app-config policy.
        if (!entry.isEmpty()) {
            data.add(new HashMap<>(entry));
        }
        return data;
    }
}
