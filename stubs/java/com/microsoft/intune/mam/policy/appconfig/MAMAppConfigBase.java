package com.microsoft.intune.mam.policy.appconfig;

import java.util.List;
import java.util.Map;

/** Stand-in for the Intune MAM SDK's app config: one map per config entry, in a list the caller may change. */
public interface MAMAppConfigBase {
    List<Map<String, String>> getFullData();
}
