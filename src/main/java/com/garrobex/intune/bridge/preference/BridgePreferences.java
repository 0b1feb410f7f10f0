/*
 * Reads the file transfer switch from the app's default SharedPreferences, the store the settings
 * screen writes to.
 */
package com.garrobex.intune.bridge.preference;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the bridge itself, read from the default preferences the settings screen writes.
 */
public class BridgePreferences {

    /**
     * Key of the file transfer switch in the settings screen.
     */
    private static final String FILE_TRANSFER_ENABLED = "file_transfer_enabled";

    /**
     * @return true unless file transfer was switched off in the settings.
     */
    public static boolean isFileTransferEnabled(Context context) {
        // A missing key reads as true, so file transfer stays on until the switch has been turned
        // off once.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(FILE_TRANSFER_ENABLED, true);
    }
}
