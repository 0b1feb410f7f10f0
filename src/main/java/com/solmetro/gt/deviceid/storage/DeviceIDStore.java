/*
 * Persists a device identifier, plus a debug note on where it came from, in a private
 * SharedPreferences file reached through the context held by ContextHolder. Reads and removal do
 * nothing without a context: a read then returns the empty string and removal leaves storage
 * untouched. Storing writes both values through one editor.
 */
package com.solmetro.gt.deviceid.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.context.ContextHolder;

public class DeviceIDStore {

    private static final String TAG = "GTDeviceID::DeviceIDStore::";
    private static final String GT_PREFERENCES_ID = "com.solmetro.gt.deviceid";
    private static final String GT_DEVICE_ID_KEY = "GT_DEVICE_ID";
    private static final String GT_DEVICE_ID_IN_USE_KEY = "GT_DEVICE_ID_IN_USE";
    private static final String GT_DEVICE_ID_DEBUG_KEY = "GT_DEBUG_INFO_KEY";

    public String readDeviceIdFromSharedPref() {
        // Stays empty when no context is available, so callers get "" both when the context is
        // missing and when no id was ever stored.
        String result = "";
        Context context = ContextHolder.getInstance().getContext();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(GT_PREFERENCES_ID, Context.MODE_PRIVATE);
            result = sharedPref.getString(GT_DEVICE_ID_KEY, "");
            GTLog.DBGPRINTF(16, TAG + "readDeviceIdFromSharedPref(): " + result + "\n");

            // The origin note is only logged, never returned to the caller.
            String originInfo = sharedPref.getString(GT_DEVICE_ID_DEBUG_KEY, "");
            if (!originInfo.isEmpty()) {
                GTLog.DBGPRINTF(14, TAG + "DeviceId Origin: " + originInfo + "\n");
            }
        }

        return result;
    }

    @SuppressLint("ApplySharedPref")
    public void removeDeviceIdFromSharedPref() {
        GTLog.DBGPRINTF(16, TAG + "removeDeviceIdFromSharedPref() \n");
        Context context = ContextHolder.getInstance().getContext();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(GT_PREFERENCES_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(GT_DEVICE_ID_KEY);
            editor.remove(GT_DEVICE_ID_DEBUG_KEY);
            editor.remove(GT_DEVICE_ID_IN_USE_KEY);
            // commit writes synchronously, so the keys are cleared on disk before the whole
            // preferences file is deleted on the next line.
            editor.commit();
            context.deleteSharedPreferences(GT_PREFERENCES_ID);
        }
    }

    public void storeDeviceIdToSharedPref(String deviceId, String originInfo) {
        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(GT_PREFERENCES_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(GT_DEVICE_ID_KEY, deviceId);
        editor.putString(GT_DEVICE_ID_DEBUG_KEY, originInfo); //Just for debug purpose. Holds information from where device id has been generated;
        // apply writes asynchronously, but the in-memory SharedPreferences already holds the new
        // values, so an immediate read sees them.
        editor.apply();
        GTLog.DBGPRINTF(16, TAG + "storeDeviceIdToSharedPref: " + deviceId + " from " + originInfo + "\n");
    }

}
