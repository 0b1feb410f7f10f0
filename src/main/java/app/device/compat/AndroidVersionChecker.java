package app.device.compat;

import android.os.Build;

/**
 * Util class to check the current Android version environment
 * 
 *
 */
public class AndroidVersionChecker {

	/**
	 * Short-circuits, so the MIUI check and its getprop run only below Android 10.
	 */
	public static boolean isAffectedPlatform() {    		
		return isAndroid10OrNewer() || RomDetector.getInstance().isMiuiRom();
	}
	
	/**
	 * Either test suffices; SDK_INT above P means API 29 or newer.
	 */
	public static boolean isAndroid10OrNewer(){
		return Build.VERSION.RELEASE.startsWith("10") || Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}
}
