package blackberry.intune.appkineticsbridgelibrary.icc;

import android.content.Context;
import android.content.Intent;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.backgrounddetection.BBDBackgroundDetector;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Class provides centralized management of the back to foreground process 
 *
 */
public class BBDForegroundManager {

	private static final String TAG = "BBDForegroundManager";
	
	/**
	 * Launch a 'get back in to the foreground' request unless the application is
	 * in the foreground currently
	 */
	public static void becomeForeground() {
	    // Does nothing when BBDBackgroundDetector already reports the app as in the foreground.
	    internalDoBecomeForeground(false);
	}

	/**
	 * Launch a 'get back in to the foreground' request, even if the application is
	 * in the foreground currently.
	 */
	public static void forceBecomeForeground() {
	    internalDoBecomeForeground(true);
	}

	/*
	 * Implementation.
	 */
	private static void internalDoBecomeForeground(boolean forceRequest) {
		GTLog.DBGPRINTF(16, TAG, "becomeForeground()\n");

		// The foreground check uses BBDBackgroundDetector's cached state, not this context.
		Context appContext = BBDAppKineticsBridgeLibrary.getInstance().getBaseContext();
		
		if (!forceRequest && isInForeground(appContext)) {
			GTLog.DBGPRINTF(16, TAG, "becomeForeground() Already in Foreground!!!!\n");
		} else {
			Context context = appContext.getApplicationContext();
			// The launcher intent of this app's own package.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// NEW_TASK is needed to start an activity from a non-activity context.
			// REORDER_TO_FRONT raises an existing instance instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			GTLog.DBGPRINTF(16, TAG, "becomeForeground() start activity: " + intent + "\n");
			context.startActivity(intent);
		}
	}

	/**
	 * Test if the application is running in the foreground
	 * @return true if in foreground, otherwise false
	 */
	private static boolean isInForeground(Context context)
	{
		// The context argument is unused; the result comes from the detector's cached flag.
		boolean ret = BBDBackgroundDetector.isAppInForeground();
	    
		GTLog.DBGPRINTF(16, TAG, "isInForeground(" + ret + ")\n");

	    return ret;
	}

}
