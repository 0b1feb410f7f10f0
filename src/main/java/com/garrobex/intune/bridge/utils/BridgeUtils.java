/*
 * Static helpers for the bridge app: age-based cleanup of two file stores, file extension and MIME
 * lookup, service-provider discovery, MAM save-location reporting, installed-activity and network
 * checks, and the wipe, restart and unregister steps. The helpers share only the read-only MIME
 * rewrite table and the library singleton. wipeAndExit chains several of them in a fixed order: it
 * clears the stored user id, calls unregisterAccount, wipes the library, then finishes the
 * activity. It also calls clearAppData when the activity is not MainActivity. Both cleanup methods
 * are synchronized on the class, so they never run at the same time.
 */
package com.garrobex.intune.bridge.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.MimeTypeMap;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceDiscovery;
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceProvider;
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceType;

import com.garrobex.intune.bridge.MainActivity;
import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.AppPolicy;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.SaveLocation;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class BridgeUtils {
    private final static String logTag = "j";


    /**
     * Maps legacy binary word-processing, spreadsheet and presentation MIME types to their Open
     * XML forms. It is filled once in the static block and is read only by getMimeType.
     */
    private static Map<String, String> legacyToOpenXmlMime = new HashMap<>();

    static {
        legacyToOpenXmlMime.put("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        legacyToOpenXmlMime.put("application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        legacyToOpenXmlMime.put("application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    public static void clearAppData(Activity context) {
        try {
            // From KitKat on, clearApplicationUserData wipes the app's data and ends its process.
            // Older releases run the pm clear shell command on the app's own package instead. Any
            // failure is printed and swallowed, so the caller can't tell whether the data was
            // cleared.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                am.clearApplicationUserData();
            } else {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + context.getApplicationContext().getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static synchronized void deleteLocalFiles(Context context) {
        File file = new File(context.getFilesDir().getAbsolutePath());
        for (File f : file.listFiles()) {
            long lastModified = f.lastModified();
            long now = new Date().getTime();
            long period = now - lastModified;
            // toMinutes truncates, so a file must be at least two whole minutes old. A file 119999
            // ms old gives 1 and is kept; one 120000 ms old gives 2 and is deleted. A modification
            // time in the future makes period negative and keeps the file, and directories are
            // never touched.
            if (f.isFile() && TimeUnit.MILLISECONDS.toMinutes(period) > 1) {
                BBDAppKineticsBridgeLog.detail(logTag + String.format(Locale.US, ": deleteLocalFiles: file deleted %d", period));
                f.delete();
            }
        }
    }

    /**
     * Applies the same age rule as deleteLocalFiles to "/" as seen by com.solmetro.gd.file.File. Does
     * nothing unless the library activation state is Done.
     */
    public static synchronized void deleteSecureFiles() {
        BBDAppKineticsBridgeLibrary bbdAppKineticsBridgeLibrary = BBDAppKineticsBridgeLibrary.getInstance();
        if (bbdAppKineticsBridgeLibrary.getLibraryActivationState() == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Done) {
            // Though typed as java.io.File, this is the library's subclass, so listFiles and
            // delete act on the library-managed file system rather than on device storage.
            File file = new com.solmetro.gd.file.File("/");
            for (File f : file.listFiles()) {
                long lastModified = f.lastModified();
                long now = new Date().getTime();
                long period = now - lastModified;
                if (f.isFile() && TimeUnit.MILLISECONDS.toMinutes(period) > 1) {
                    BBDAppKineticsBridgeLog.detail(logTag + String.format(Locale.US, ": deleteSecureFiles: file deleted %d", period));
                    f.delete();
                }
            }
        }
    }

    public static String getFileExtension(String fileName) {
        // Uses the last dot, so "archive.tar.gz" gives "gz" and ".bashrc" gives "bashrc". "README"
        // and "report." both log and return null.
        int index = fileName.lastIndexOf(".");
        if (index == -1 || index == fileName.length() - 1) {
            BBDAppKineticsBridgeLog.detail(logTag + String.format(": sendLocalFileToMsOffice: %s missing file extension", fileName));
            return null;
        }
        return fileName.substring(index + 1);
    }

    public static String getMimeType(File file) {
        if (file == null) {
            return null;
        }
        String fileName = file.getAbsolutePath();
        // The dot is searched for in the whole absolute path. Unlike getFileExtension, a trailing
        // dot is accepted and yields an empty extension, which is passed to MimeTypeMap as is.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            BBDAppKineticsBridgeLog.detail(logTag + String.format(": sendLocalFileToMsOffice: %s missing file extension", fileName));
            return null;
        }
        String fileExtension = fileName.substring(index + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        // Example: "report.doc" gets "application/msword" from MimeTypeMap, which is swapped for
        // the word-processing Open XML type. An unknown extension gives null, and
        // HashMap.containsKey(null) just returns false, so null is returned.
        if (legacyToOpenXmlMime.containsKey(mimeType)) {
            mimeType = legacyToOpenXmlMime.get(mimeType);
        }
        return mimeType;
    }

    public static Vector<BBDServiceProvider> getServiceProviders(GdServiceAction action) {
        // Finds providers registered for the action's package name and version, limited to the
        // application service type.
        return BBDServiceDiscovery.getServiceProvidersFor(action.getPackageName(), action.getVersion(), BBDServiceType.GD_SERVICE_TYPE_APPLICATION);
    }

    public static String getSaveLocationSummary(String appId) {
        AppPolicy mamAppPolicy = MAMPolicyManager.getPolicy();
        // Builds seven "Name: value" lines, one per SaveLocation, with each value being the
        // policy's answer for appId printed with %s. The last line has no trailing newline.
        return (String.format("OneDrive: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.ONEDRIVE_FOR_BUSINESS, appId)))
                + (String.format("SharePoint: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.SHAREPOINT, appId)))
                + (String.format("Box: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.BOX, appId)))
                + (String.format("Dropbox: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.DROPBOX, appId)))
                + (String.format("Google Drive: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.GOOGLE_DRIVE, appId)))
                + (String.format("Local: %s\n", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.LOCAL, appId)))
                + (String.format("Other: %s", mamAppPolicy.getIsSaveToLocationAllowed(SaveLocation.OTHER, appId)));
    }

    public static boolean hasActivityFor(Context context, AppType appType) {
        PackageManager packageManager = context.getPackageManager();
        // The intent names only a target package, with no action, data or component. The method
        // returns true when the package manager resolves at least one activity for it.
        Intent intent = new Intent();
        intent.setPackage(appType.getPackageName());
        return packageManager.queryIntentActivities(intent, 0).size() > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, giving false rather than an exception.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void wipeAndExit(Activity context) {
        PrefsHelper.setUserId(context, null);
        BridgeUtils.unregisterAccount();
        BBDAppKineticsBridgeLibrary.getInstance().wipe();
        if (context != null) {
            PrefsHelper.setUserId(context, null);
            // MainActivity only sets RESULT_OK and finishes. Any other activity first clears app
            // data, which from KitKat on also ends the process, and then finishAffinity closes the
            // rest of the task.
            if (context instanceof MainActivity) {
                context.setResult(Activity.RESULT_OK);
                context.finish();
            } else {
                clearAppData(context);
                context.finishAffinity();
            }
        }
    }

    public static void restartApp(Context context, boolean authorizationNeeded) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();

        // The restart intent clears the existing task and starts the package's launch activity at
        // its root. authorizationNeeded travels to that activity as the AUTHORIZATION_NEEDED
        // boolean extra.
        Intent restartIntent = Intent.makeRestartActivityTask(componentName);
        restartIntent.putExtra("AUTHORIZATION_NEEDED", authorizationNeeded);
        context.startActivity(restartIntent);
        // Exiting with status 0 right after startActivity ends this process, so the relaunched
        // activity starts in a fresh process.
        Runtime.getRuntime().exit(0);
    }

    public static void unregisterAccount() {
        String userId = MAMComponents.get(MAMUserInfo.class).getPrimaryUser();
        MAMEnrollmentManager mgr = MAMComponents.get(MAMEnrollmentManager.class);
        // Does nothing when there is no primary MAM user or no enrollment manager. An exception
        // from unregistering is logged and not rethrown, so wipeAndExit goes on to the library
        // wipe.
        if (userId != null && mgr != null) {
            try {
                mgr.unregisterAccountForMAM(userId);
            } catch (Exception e) {
                BBDAppKineticsBridgeLog.detail(logTag + ": unregisterAccountForMAM: " + e);
            }
        }
    }
}
