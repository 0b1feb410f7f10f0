package com.garrobex.intune.bridge.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Functions used for settings things in the preferences.
 */
public class PrefsHelper {

    /**
     * Check if the EULA was accepted.
     *
     * @param context context to load with preference.
     * @return Boolean if the EULA was accepted.
     */
    public static boolean isEulaAccepted(Context context) {
        // The EULA flag lives in its own private file, "PREFERENCES", not in the default
        // preferences. Reads and writes must use the same file.
        return context.getSharedPreferences("PREFERENCES",
            Context.MODE_PRIVATE).getBoolean("EULA_ACCEPTED", false);
    }

    /**
     * Retrieve the noc override setting.
     *
     * @param context context to load with preference.
     * @return the noc override, or null if none is set.
     */
    public static String getNocOverride(Context context) {
        // This is the same key the settings screen binds; the result is null when it was never
        // set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            "noc_override", null);
    }

    /**
     * Get the user ID the library was activated with.
     * @param context Context to load the preference with.
     * @return the user ID that the library was activated with.
     */
    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            "USER_ID", null);
    }

    /**
     * Provides a way to see if the app is being displayed for the first time.
     *
     * @param context context to load with preference.
     * @return Boolean if this is the first time running.
     */
    public static boolean isFirstTimeSetup(Context context) {
        // Defaults to true, so a fresh install counts as a first run until markFirstTimeSetupDone
        // is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "FIRST_TIME_SETUP", true);
    }

    /**
     * Provides a way to mark that the EULA has been accepted.
     *
     * @param context  Context to save with preference.
     * @param accepted true if accepted.
     */
    public static void setEulaAccepted(Context context, boolean accepted) {
        // apply writes in the background; the new value can be read at once but may not be on disk
        // yet.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
            .putBoolean("EULA_ACCEPTED", accepted).apply();
    }


    /**
     * Save the user id that this app was activated with.
     *
     * @param context Context to save with preference.
     * @param value   value to save.
     */
    public static void setUserId(Context context, String value) {
        // commit writes synchronously, so the user ID is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("USER_ID", value).commit();
    }


    /**
     * Marks the first time setup as done.
     *
     * @param context context to load with preference.
     */
    @SuppressLint("ApplySharedPref")
    public static void markFirstTimeSetupDone(Context context) {
        // commit writes synchronously, so a later launch sees the flag even if the process ends
        // right after.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("FIRST_TIME_SETUP", false).commit();
    }
}
