/*
 * Reports whether location services are on and whether the app holds the permissions needed to
 * read Wi-Fi scan data, logging each failure. NetworkInfoCollector calls both before it reads scan
 * results.
 */
package connectivity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import util.LocationUtil;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {

    public boolean isLocationEnabled(Context context) {
        Logger.debug(new Throwable(), "DCRC", "CL");

        boolean locationEnabled = LocationUtil.isLocationEnabled(context);
        if (!locationEnabled) Logger.error(new Throwable(), "DCRC", "Location services disabled");
        return locationEnabled;
    }

    /**
     * Checks fine location, then background location, then Wi-Fi state, and returns false at the
     * first one that is missing.
     */
    public boolean hasRequiredPermissions(Context context) {
        Logger.debug(new Throwable(), "DCRC", "CP");

        if (context.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.error(new Throwable(), "DCRC", "FineLocation Permission is not granted");
            return false;
        }
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> requestedPermissions = new ArrayList<>();
            // A package that declares no permissions gives a null array, and the resulting empty
            // list skips the background check.
            if(packageInfo.requestedPermissions != null) {
                requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
            }
            // Background location is required only on Q and later, and only when the manifest
            // requests it.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                if(requestedPermissions.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    if (context.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Logger.error(new Throwable(), "DCRC", "BackgroundLocation Permission is not granted");
                        return false;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException nfE) {
            // If the app's own package cannot be looked up, the result is false rather than
            // skipping the background check.
            Logger.error(nfE, "DCRC", "Unable to get manifest permissions for name " + context.getApplicationContext().getPackageName());
            return false;
        }
        if (context.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.error(new Throwable(), "DCRC", "AccessWifi Permission is not granted");
            return false;
        }
        return true;
    }
}
