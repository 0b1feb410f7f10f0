/*
 * Reports whether device location is on: through LocationManager from API 28, and through the
 * secure location-mode setting before that.
 */
package util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public final class LocationUtil {

    private LocationUtil() {
    }

    /** Whether location services are switched on for the device. */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager reads as disabled.
            return lm != null && lm.isLocationEnabled();
        }
        // Any mode other than off counts as on, and a missing setting reads as off through the
        // default.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
