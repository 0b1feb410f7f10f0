package com.microsoft.intune.mam.policy;

/** Stand-in for the Intune MAM SDK's app policy: the save-location rule. */
public interface AppPolicy {
    boolean getIsSaveToLocationAllowed(SaveLocation location, String user);
}
