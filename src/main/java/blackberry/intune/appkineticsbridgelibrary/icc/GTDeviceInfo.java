package blackberry.intune.appkineticsbridgelibrary.icc;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.solmetro.gt.deviceid.BBDDeviceID;
import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import java.io.File;

/**
 * This class is needed to both provide information to the SDK
 * about the device and also to initialize SDK services.
 */
public final class GTDeviceInfo implements BBDDeviceIDCallback {

	private native void ndkInit();
	static GTDeviceInfo _instance;

	
	/**
	 * Set only at the end of initialize_base, after the native layer has the device info; stays
	 * false if any step throws.
	 */
	private static boolean isInitialized = false;
	private static DevicePolicyManager _devicePolicyManager;
	private static TelephonyManager _telephonyManager;
	private static final String TAG = "GTDeviceInfo";

	private BBDDeviceIDCallback mCallback;

	public static native void initializeDeviceInfo(String packageName,
			String manufacturer, String model, String brand,
			String subsystem, String osName, String osVersion, String appFilesDirName,
			String appCacheDirName, String appDataDirName,
			String activeLanguage, boolean isEmulator,
			String appName, String appVersion, String entitlementId, String entitlementVersion);

	private native void setProvDeviceId(String provDeviceId);

	public static native String getDeviceId();

	public static native String getClientVersion();

	/**
	 * ndkInit runs once per instance, so the native library must already be loaded.
	 */
	private GTDeviceInfo() {
		ndkInit();
	}

	private String Get_ApplicationDataDir(Context context) {
		// getDir creates the directory if it does not exist yet.
		File dir = context.getDir("data", Context.MODE_PRIVATE);
		return dir.getAbsolutePath(); 
	}
	
	public static GTDeviceInfo getInstance() {
		if (_instance == null) {
			_instance = new GTDeviceInfo();
		}
		return _instance;
	}
	
	/**
	 * Initialize device information
	 * 
	 * @param context the application context
	 * @param callback receives the device ID once it is available
	 * @throws Exception if the TelephonyManager or package information can't be obtained
	 */
	public void initialize(Context context, BBDDeviceIDCallback callback) throws Exception {
		initialize_base(context, callback);
	}

	protected void initialize_base(Context context, BBDDeviceIDCallback callback) throws Exception {

		// Kept statically for the carrier, MCC and MNC helpers; a null manager aborts before
		// anything else is set.
		_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (_telephonyManager == null) {
			throw new Exception("Can't get TelephonyManager");
		}

		// creates the Device ID
		mCallback = callback;
		// mCallback is assigned before the request, because onDeviceID forwards to it whenever the
		// ID arrives, even during this call.
		initDeviceId();

		String manufacturer = "Android Device", model = Build.MODEL, brand = Build.HARDWARE, subsystem = "BRIDGE", osName = "Android", osVersion = Build.VERSION.RELEASE;
		
		if (GTUtils.isSimulator()) {
			// For example, release "13" gives model "emulator-13".
			model = "emulator-" + Build.VERSION.RELEASE;
		}

		String appFilesDirName = context.getFilesDir().getAbsolutePath();
		String appCacheDirName = context.getCacheDir().getAbsolutePath();
		String appDataDirName = Get_ApplicationDataDir(context);

		Configuration configuration = context.getResources().getConfiguration();
		// For example "en_US".
		String activeLanguage = configuration.locale.toString();

        PackageManager packageManager = context.getPackageManager();
        // Throws NameNotFoundException if the package is not found, which propagates through the
        // declared Exception.
        ApplicationInfo appInfo =
            packageManager.getApplicationInfo(context.getPackageName(),
                                              PackageManager.GET_META_DATA);
        
        String appName = appInfo.loadLabel(packageManager) == null ? ""
                : appInfo.loadLabel(packageManager).toString();

        // Find the app version
        String appVersion = null;
        Bundle[] bundleMetaData = new Bundle[1];
        // A non-empty GDApplicationVersion meta-data value takes priority over the package
        // versionName.
        if ((bundleMetaData[0] = appInfo.metaData) != null) {
            // App defines version in meta data
            String appVer = (String) bundleMetaData[0]
                    .get("GDApplicationVersion");
            if (appVer != null && appVer.length() != 0) {
                appVersion = appVer;
            }
        }
        if (appVersion == null) {
            // Ask the system to get the version
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            String systemAppVersion = packageInfo.versionName;
            // Falls back to versionCode when versionName is null, e.g. 42 becomes "42".
            appVersion = (systemAppVersion != null) ? systemAppVersion
                    : Integer.toString(packageInfo.versionCode);
        }

        AppParams appParams = new AppParams();
        String entitlementId = appParams.getEntitlementID();
        String entitlementVersion = appParams.getEntitlementVersion();

        // Pass the collected info to the native layer
        initializeDeviceInfo(context.getPackageName(), manufacturer, model, brand,
                subsystem, osName, osVersion, appFilesDirName, appCacheDirName,
                appDataDirName, activeLanguage, GTUtils.isSimulator(),
                appName, appVersion, entitlementId, entitlementVersion);

		setInitialized();
	}

	/**
	 * Requests the device ID; the result arrives in onDeviceID
	 */
	public void initDeviceId() {
		BBDDeviceID deviceID = new BBDDeviceID();
		deviceID.getBBDDeviceID(this, true);
	}
	
	/**
	 * Gets the device id
	 * 
	 * @param callback receives the device ID once it is available
	 */
	public void obtainDeviceID(BBDDeviceIDCallback callback) {
		// Replaces any earlier callback, so only the latest caller receives later results.
		mCallback = callback;
		initDeviceId();
	}

	@Override
	public void onDeviceID(String deviceIdentifier) {
		// The native layer receives the ID before the external callback is told.
		this.setProvDeviceId(deviceIdentifier);

		if (mCallback != null) {
			mCallback.onDeviceID(deviceIdentifier);
		}
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	private static void setInitialized() {
		isInitialized = true;
	}

	/**
	 * Prefers the SIM operator name; the network operator name is used only when not roaming.
	 * Never returns null.
	 */
	private String getNetworkCarrier() {
		String mobNetname = _telephonyManager.getSimOperatorName();
		if (mobNetname == null || mobNetname.length() == 0) {
			if (!_telephonyManager.isNetworkRoaming()) {
				mobNetname = _telephonyManager.getNetworkOperatorName();
			}

		}
		return mobNetname == null ? "" : mobNetname;
	}

	// get UserTelephony MCC (Mobile Country Code)
	private String getMobileCountryCode() {
		// Takes the first three characters, e.g. "310260" gives "310"; a shorter string or a null
		// operator yields "".
		String mcc = "";
		String simOperator = _telephonyManager.getSimOperator();
		if (simOperator != null) {
			if (simOperator.length() >= 3) {
				// The simOperator string is formatted like the following.
				// 1. There is always at least a three digit MCC.
				// 2. There may be one or two digits of MNC.
				// 3. If there is a MNC, it may not be zero padded.
		        mcc = simOperator.substring(0, 3);
		    } else {
		    	GTLog.DBGPRINTF(13, TAG, "MCC is malformed (not enough digits): " + simOperator);
		    }
		} else {
			if (_telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
				GTLog.DBGPRINTF(13, TAG, "Can't get MCC, SIM not ready");
			}
		}
		return mcc;
	}

	// get UserTelephony MNC (Mobile Network Code)
	private String getMobileNetworkCode() {
		// Everything after the first three characters is the MNC, e.g. "310260" gives "260" and
		// "31026" gives "26"; fewer than five characters gives "".
		String mnc = "";
		String simOperator = _telephonyManager.getSimOperator();
		if (simOperator != null) {
			if (simOperator.length() >= 5) {
				// The simOperator string is formatted like the following.
				// 1. There is always at least a three digit MCC.
				// 2. There may be one or two digits of MNC.
				// 3. If there is a MNC, it may not be zero padded.
		        mnc = simOperator.substring(3);
		    } else {
		    	GTLog.DBGPRINTF(13, TAG, "MCC is malformed (not enough digits): " + simOperator);
		    }
		} else {
			if (_telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
				GTLog.DBGPRINTF(13, TAG, "Can't get MNC, SIM not ready");
			}
		}
		return mnc;
	}
}
