/*
 * Gathers device and app identity once at start and sends it to native code, then records a
 * smaller set of analytics values on each report. start stores the context through the base class
 * and calls collectAndSend. collectAndSend initialises the native bridge, reads build, locale,
 * app, folder and permission data, works out the device class, and hands everything to
 * reportDeviceData. Each later report records the device class, the location state and, only when
 * it has changed, the permission list, all stamped with lastTime. The instance is a lazily built
 * singleton whose getInstance holds no lock.
 */
package app.device.sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.util.GTUtils;

import app.context.ContextHolder;
import gd.bridge.NdkPrefsBridge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Held in the static instance field and built only through getInstance. Its type is fixed to the
 * identity sensor id.
 */
public final class DeviceInfoCollector extends BaseScanComponent {
    static DeviceInfoCollector instance;
    private NdkPrefsBridge deviceInfoSender = null;
    /**
     * Set after the first report, so deviceModel is recorded at most once per instance.
     */
    private boolean modelSent = false;
    /**
     * Holds the string form of the last permission list recorded. It starts empty, and a list's
     * text is at least "[]", so the first report always records the list.
     */
    private String lastPermissions = "";
    private String deviceType;

    private static boolean sdkPresent = false;
    static {
        // Probes for the class by name once, when this class loads. sdkPresent then decides
        // whether isGdSdkPresent calls the checker at all.
        try {
            Class.forName("com.solmetro.gd.GDAndroid");
            sdkPresent = true;
        } catch (ClassNotFoundException ex) {
            sdkPresent = false;
        }
    }

    /**
     * Exceptions from building NdkPrefsBridge propagate. The static instance is assigned only
     * after this returns, so a later getInstance tries again.
     */
    private DeviceInfoCollector() throws Exception{
        type = SensorType.ANALYTICS_IDENTITY.getId();
        logging.Logger.debug(new Throwable(), "DCAI"," "+sdkPresent);
        deviceInfoSender = new NdkPrefsBridge();
    }

    /**
     * Reads a string from the app's manifest meta-data. Returns null when the package lookup
     * fails, when there is no meta-data bundle, or when the key is missing or not a string.
     */
    private String readMetaData(final Context context, final String key) {
        try {
            final ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                return bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            logging.Logger.error("DCAI", "", e);
        }
        return null;
    }

    /**
     * Forwards every value unchanged to NdkPrefsBridge.reportDeviceInfo. Nothing is reported when
     * isGdSdkPresent returns true.
     */
    private static void reportDeviceData(String deviceModel, String hardwareModel,
                                            String deviceLocale, String deviceOs,
                                            String deviceOsVersion, String deviceOsBuildId,
                                            int deviceOsBuildLevel, String androidSecurityPatch,
                                            String appName, String appID,
                                            String appVersion, String appFileContainerFolder,
                                            String appCacheFolder, String appDataFolder,
                                            String applicationPermissionsEntitlements, String deviceClass, boolean locationServicesEnabled) {

        if (!isGdSdkPresent()) {
            NdkPrefsBridge.reportDeviceInfo(deviceModel, hardwareModel, deviceLocale,
                    deviceOs, deviceOsVersion, deviceOsBuildId,
                    deviceOsBuildLevel, androidSecurityPatch, appName,
                    appID, appVersion, appFileContainerFolder,
                    appCacheFolder, appDataFolder, applicationPermissionsEntitlements,
                    deviceClass, locationServicesEnabled);
        }
    }

    private static boolean isPermissionGranted(Context context, String permissionName) {
        // Background location is reported as granted before API 29, which introduced it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && permissionName.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
            return true;
        }
        int result = context.checkSelfPermission(permissionName);
        
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing GDApplicationVersion value is logged and turned into an empty string, so this
     * never returns null.
     */
    private String getAppVersion(Context context) {
        String result = readMetaData(context, "GDApplicationVersion");
        if (result == null) {
            logging.Logger.warn(new Throwable(), "DCAI", "");
            result = "";
        }
        return result;
    }

    private String getAppLabel(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            return (String) pm.getPackageInfo(ctx.getPackageName(), 0).applicationInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException ex) {
            logging.Logger.error("DCAI", "", ex);
        }
        return null;
    }

    private String getAppPackage(Context ctx) {
        return ctx.getPackageName();
    }

    public static DeviceInfoCollector getInstance() throws Exception{
        if(instance == null){
            instance = new DeviceInfoCollector();
        }
        return instance;
    }

    /**
     * Returns the manifest versionCode as decimal text, or null when the package lookup fails. It
     * is used only as a fallback when the meta-data version is empty.
     */
    private String getVersionCode(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            return Integer.toString(pm.getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            logging.Logger.error("DCAI", "", ex);
        }
        return null;
    }

    /**
     * getDir creates the directory in private storage when it is absent, so the returned path
     * exists.
     */
    private String getDataDir(Context ctx) {
        return ctx.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * True only when the probe class loaded and the checker's isWiped returns true. The checker is
     * called only when sdkPresent is true.
     */
    private static boolean isGdSdkPresent() {
        logging.Logger.debug(new Throwable(), "DCAI", "");
        return sdkPresent && com.solmetro.gd.utils.DelegatingChecker.getInstance().isWiped();
    }

    /**
     * Builds one map per permission, holding permissionName and permissionGranted as 1 or 0.
     * Requested permissions come first, then the permissions the app declares itself, so a name
     * found in both lists appears twice. The only failing call is the lookup before both loops, so
     * a failure returns an empty list.
     */
    private ArrayList<HashMap> listPermissions(Context ctx) {
        ArrayList<HashMap> permissions = new ArrayList<>();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getAppPackage(ctx), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            PermissionInfo[] localPermissions = packageInfo.permissions;
            if (requestedPermissions != null) {
                for (String p : requestedPermissions) {
                    HashMap params = new HashMap();
                    params.put("permissionName", p);
                    params.put("permissionGranted", isPermissionGranted(ctx, p) ? 1 : 0);
                    permissions.add(params);
                }
            }

            if (localPermissions != null) {
                for (PermissionInfo p : localPermissions) {
                    HashMap params = new HashMap();
                    params.put("permissionName", p.name);
                    params.put("permissionGranted", isPermissionGranted(ctx, p.name) ? 1 : 0);
                    permissions.add(params);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            logging.Logger.error("DCAI", "", ex);
        }
        return permissions;
    }

    /**
     * deviceType is set only in collectAndSend, so a report before start records null.
     */
    public void report() {
        logging.Logger.debug(new Throwable(), "DCAI", "");
        if (!modelSent) {
            analytics.recordString(lastTime, "deviceModel", "");
            modelSent = true;
        }

        logging.Logger.debug(new Throwable(), "DCAI", "Send Android Device Type: " + deviceType);
        analytics.recordString(lastTime, "androidDeviceType", deviceType);

        boolean locationEnabled = util.LocationUtil.isLocationEnabled(context);
        logging.Logger.debug(new Throwable(), "DCAI", "Send locationServices state: " + locationEnabled);
        analytics.recordInt(lastTime, "locationServicesEnabled", (locationEnabled ? 1 : 0));

        // The list's text is the change key. Any change in order, name or grant state causes a new
        // record; for example, a grant flipping from 0 to 1 changes the string, and the array is
        // recorded again.
        String permissions = listPermissions(context).toString();
        if (!permissions.equals(lastPermissions)) {
            logging.Logger.debug(new Throwable(), "DCAI", "Permissions changed sending ");
            analytics.recordArray(lastTime, "applicationPermissionsEntitlements", (((listPermissions(context)).toArray())));
            lastPermissions = permissions;
        }
        // lastSent takes the collection time, because collect does nothing here.
        lastSent = lastTime;
    }

    @Override
    public void collect() {
    }

    /**
     * Exceptions from collectAndSend, such as the error rethrown by initNdk, reach the caller
     * after the base start has already marked the sensor running.
     */
    public void start(Context ctx) throws Exception {
        super.start(ctx);
        logging.Logger.debug(new Throwable(), "DCAI", "");
        // Collects from the ContextHolder context, not ctx. The context stored by super.start is
        // still used for the location state.
        collectAndSend(ContextHolder.getInstance().getContext());
    }

    /**
     * initNdk runs first, and an error it rethrows stops the collection before anything is read.
     * lastTime is reset here, so later reports carry this collection time.
     */
    protected void collectAndSend(Context ctx) throws Exception {
        logging.Logger.debug(new Throwable(), "DCAI", "");
        deviceInfoSender.initNdk();
        lastTime = System.currentTimeMillis();
        String model = null;

        // Simulators report the OS release in place of the model; for example, release 13 gives
        // emulator-13.
        if (GTUtils.isSimulator()) {
            model = "emulator-" + android.os.Build.VERSION.RELEASE;
        } else {
            model = android.os.Build.MODEL;
        }

        // Takes the first entry of the configured locale list, in Locale.toString form such as
        // en_US.
        String locale = ctx.getResources().getConfiguration().getLocales().get(0).toString();
        logging.Logger.debug(new Throwable(), "DCAI", " "+model);
        logging.Logger.debug(new Throwable(), "DCAI", " "+android.os.Build.HARDWARE);
        logging.Logger.debug(new Throwable(), "DCAI", " "+locale);
        logging.Logger.debug(new Throwable(), "DCAI", " "+android.os.Build.DEVICE);
        logging.Logger.debug(new Throwable(), "DCAI", " "+"Android");
        logging.Logger.debug(new Throwable(), "DCAI", " "+android.os.Build.VERSION.RELEASE);
        logging.Logger.debug(new Throwable(), "DCAI", " "+android.os.Build.VERSION.INCREMENTAL);
        logging.Logger.debug(new Throwable(), "DCAI", " "+android.os.Build.VERSION.SDK_INT);

        String label = getAppLabel(ctx);
        String packageName = getAppPackage(ctx);
        String version = getAppVersion(ctx);
        String files = ctx.getFilesDir().getAbsolutePath();
        String cache = ctx.getCacheDir().getAbsolutePath();
        String data = getDataDir(ctx);
        String code = null;
        // The meta-data version wins. versionCode is used only when that version is empty, and a
        // failed lookup leaves an empty string.
        if (version == null || version.isEmpty()) {
            code = getVersionCode(ctx);
        } else {
            code = version;
        }
        if (code == null) {
            code = "";
        }
        logging.Logger.debug(new Throwable(), "DCAI", " "+label);
        logging.Logger.debug(new Throwable(), "DCAI", " "+packageName);
        logging.Logger.debug(new Throwable(), "DCAI", " "+code);
        logging.Logger.debug(new Throwable(), "DCAI", " "+files);
        logging.Logger.debug(new Throwable(), "DCAI", " "+cache);
        logging.Logger.debug(new Throwable(), "DCAI", " "+data);

        // Sent to native code in the same text form that report compares against. lastPermissions
        // is not updated here, so the first report still records the list.
        String permissions = listPermissions(ctx).toString();
        logging.Logger.debug(new Throwable(), "DCAI", " "+permissions);
        // Matches device names ending in _cheets or starting with cheets_. Any other name, or a
        // null one, counts as a standard device.
        deviceType = android.os.Build.DEVICE != null && android.os.Build.DEVICE.matches(".+_cheets|cheets_.+") ? "chromeOSDevice" : "standardAndroidDevice";
        // Send the initial location state info
        boolean locationEnabled = util.LocationUtil.isLocationEnabled(this.context);
        // The argument order must match reportDeviceData's parameters exactly. Most are plain
        // Strings, so a swapped pair would still compile.
        reportDeviceData(model, android.os.Build.HARDWARE, locale, "Android", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL, android.os.Build.VERSION.SDK_INT,
                android.os.Build.VERSION.SECURITY_PATCH,
                label, packageName, code, files, cache, data, permissions, deviceType, locationEnabled);
    }
}
