/*
 * Finds which installed app component should receive ICC commands for a target name by asking the
 * Android PackageManager for services and activities that handle the ICC command intent action.
 * resolveIccComponent does the work behind both lookup entry points. Unless services are skipped,
 * it first queries services restricted to the target's package and returns on any hit. Otherwise
 * it scans every activity that answers the action, then retries with a package derived from a
 * ".iccReceivingActivity" suffix. All queries use the shared ContextHolder context, and a result
 * with isFound false means no match.
 */
package app.activation;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.context.ContextHolder;
import icc.IccIntents;
import icc.ProtocolVersion;

import java.util.List;

// This static class lookup details of an ICC receiver (package name) based on an ICC target name.
public final class PackageManagerUtils {
    
    private static final String TAG = "PackageManagerUtils";
    
    /**
     * Returns true when majorVersion equals the package's versionCode, or failing that when
     * minorVersion matches its versionName ignoring case; -1 and null switch off each half. For
     * example, major 5 against versionCode 5 passes, while major -1 with minor "2.1" passes only
     * if versionName is "2.1". A package that is not installed is logged and yields false, and a
     * missing context or package name throws IllegalArgumentException.
     */
    private static boolean isPackageVersionMatch(final String packageName, final int majorVersion, final String minorVersion) {
        if (ContextHolder.getInstance().getContext() == null){
            throw new IllegalArgumentException("A valid context must be provided");
        }
        if (packageName == null){
            throw new IllegalArgumentException("Package name is mandatory");
        }
        boolean ok = false;
        final PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if ((ok = (majorVersion != -1 && majorVersion == packageInfo.versionCode)) == false) {
                if ((ok = (minorVersion != null && minorVersion.equalsIgnoreCase(packageInfo.versionName))) == false) {
                    return ok;
                }
            } 
        } catch(PackageManager.NameNotFoundException ex) {
            Log.e("checkPackageVersion", "Unable to query PackageInfo from pm for package: " + packageName, ex);
        } //catch
        
        return ok;
    } //isPackageVersionMatch()

    /**
     * setPackage limits the query to one app's ICC services. GET_META_DATA is needed because
     * resolveIccComponent reads the ICC protocol version from each service's metadata.
     */
    public static List<ResolveInfo> queryIccReceivers(final String packageName) {
        final PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        final Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        iccIntent.setPackage(packageName);
        return pm.queryIntentServices(iccIntent, PackageManager.GET_META_DATA);
    }
    
    public static List<ResolveInfo> queryIccServices() {
        final PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        final Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");        
        return pm.queryIntentServices(iccIntent, PackageManager.GET_META_DATA);
    }
    
    /**
     * Activities are queried with no flags, so their metadata is not loaded, and activity targets
     * built in resolveIccComponent carry a null protocol version.
     */
    public static List<ResolveInfo> queryIccActivities() {
        final PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        final Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        return pm.queryIntentActivities(iccIntent, 0);
    }

    public static IccTarget findIccComponent(String iccTargetName) {
        // Passes -1 and null, so the version check at the end of resolveIccComponent never runs.
        return PackageManagerUtils.resolveIccComponent(iccTargetName, -1, null, false);
    }
    
    /**
     * After the name is normalised, each phase may replace target, and the final version check can
     * only turn a found result into a not-found one.
     */
    private static IccTarget resolveIccComponent(String iccTargetName, int majorVersion, final String minorVersion, final boolean ignoreServices) {
        
        String serviceSuffix = "com.solmetro.gd.service.GDIccService";
        // Strip a trailing service class name (and its separator) from the ICC target name.
        if (iccTargetName.endsWith(serviceSuffix)) {
            iccTargetName = iccTargetName.substring(0, (iccTargetName.indexOf(serviceSuffix))-1);
        }
        
        IccTarget target = new IccTarget(false, null, null, null, null, null);
        String iccReceivingSuffix = "IccReceivingActivity";
        String iccServiceSuffix = "com.solmetro.gd.service.GDIccService";
        String iccReceivingActivity = "com.solmetro.gd.GDIccReceivingActivity";
        
        if(!ignoreServices){
            List<ResolveInfo> iccReceivers = PackageManagerUtils.queryIccReceivers(iccTargetName);
            
            // If the full name matches no package's services and ends with IccReceivingActivity,
            // the suffix and the separator before it are dropped and the query is repeated.
            // "com.x.app.IccReceivingActivity" is retried as "com.x.app", and the shortened name
            // is kept only when that retry finds services.
            if (iccReceivers!=null &&
                iccReceivers.isEmpty() &&
                iccTargetName.endsWith(iccReceivingSuffix)){
                
                final String compName = iccTargetName.substring(0, (iccTargetName.indexOf(iccReceivingSuffix)-1));
                
                if(iccReceivers!=null && (iccReceivers = PackageManagerUtils.queryIccReceivers(compName))!=null && !iccReceivers .isEmpty()){
                    iccTargetName = compName;
                }
            }
            
            if(iccReceivers!=null){
                for(final ResolveInfo ri : iccReceivers){
                    final ServiceInfo serviceinfo = ri.serviceInfo;
                    final String packageName = serviceinfo.packageName;
                    ProtocolVersion version = IccIntents.getBundleIccVersion(serviceinfo.metaData);
                    
                    // An exact package match always wins and overwrites any earlier result. A name
                    // formed as package plus ".iccReceivingActivity" is taken only if nothing has
                    // been found yet. The stored service name is always the fixed GDIccService
                    // class.
                    if (iccTargetName.equals(packageName)){
                        target = new IccTarget (true, packageName, null, iccServiceSuffix, version, iccTargetName);
                    }else if (iccTargetName.startsWith(packageName) &&
                              iccTargetName.substring(packageName.length()).equalsIgnoreCase(".iccReceivingActivity")){
                        if (target.isFound() == false){
                            target = new IccTarget (true, packageName, null, iccServiceSuffix, version, iccTargetName);
                        }
                    }
                } //for
            } //if(iccReceivers!=null)
            
            // A service hit ends the lookup here, skipping both the activity search and the
            // version check.
            if (target.isFound()) {
                return target;
            }
        }
        
        final List<ResolveInfo> iccActivities = PackageManagerUtils.queryIccActivities();
        
        if (iccActivities != null) {
            for (final ResolveInfo ri : iccActivities) {
                // The IccActivity class is excluded from every activity match, here and in the
                // fallback loop.
                if(ri.activityInfo.name.equalsIgnoreCase("com.solmetro.gt.ndkproxy.icc.IccActivity")){
                  continue;
                }
                // Three forms of name are ranked. Package plus activity class always overwrites.
                // The package name alone is taken if nothing has been found or if the current pick
                // is the generic GDIccReceivingActivity. The activity class name alone is taken
                // only when nothing has been found yet.
                if (iccTargetName.equalsIgnoreCase(ri.activityInfo.packageName + "." + ri.activityInfo.name)) {
                    GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + iccTargetName + ") TRUE " + "\n");
                    target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                } else if (iccTargetName.equalsIgnoreCase(ri.activityInfo.packageName) ) {
                    if (target.isFound() == false){
                        target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                    } else if (target.isFound() == true && target.getActivityName().equals(iccReceivingActivity)){
                        target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                    }
                } else if (iccTargetName.equalsIgnoreCase(ri.activityInfo.name) ) {
                    GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + iccTargetName + ") TRUE " + "\n");
                    if (target.isFound() == false){
                        target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                    }
                }
            } //for

            // Fallback when no activity matched: "com.x.app.IccReceivingActivity" splits at its
            // last dot into package "com.x.app" and suffix ".IccReceivingActivity". Any activity
            // of that package is then accepted under the same replacement rule as above.
            if (target.isFound() == false) {
                int index = iccTargetName.lastIndexOf(".");
                String targetPkgName = null;
                // A name with no dot, or one whose only dot is its first character, returns not
                // found at once, skipping the version check and the final log.
                if (index > 0) {
                    targetPkgName = iccTargetName.substring(0, index);
                } else {
                    GTLog.DBGPRINTF(12, TAG, "isAppInstalled(" + iccTargetName + ") IN - badly formatted Activity name");
                    return target;
                }
                String iccRcvActSuffix = iccTargetName.substring(index);
                if (iccRcvActSuffix.equalsIgnoreCase(".iccReceivingActivity")) {
                    for (final ResolveInfo ri : iccActivities) {
                        if(ri.activityInfo.name.equalsIgnoreCase("com.solmetro.gt.ndkproxy.icc.IccActivity")){
                            continue;
                        }
                        if (targetPkgName.equalsIgnoreCase(ri.activityInfo.packageName)) {
                            if (target.isFound() == false){
                                target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                            } else if (target.isFound() == true && target.getActivityName().equals(iccReceivingActivity)){
                                target = new IccTarget (true, ri.activityInfo.packageName, ri.activityInfo.name, null, null, iccTargetName);
                            }
                        }
                    } //for
                } //if
            } //if
          
        }

        // A found target whose installed version fails isPackageVersionMatch is replaced by an
        // empty not-found result.
        final boolean isAppVerPresent = majorVersion!=-1 || minorVersion!=null;

        if (target.isFound() && isAppVerPresent && isPackageVersionMatch(target.getPackageName(), majorVersion, minorVersion) == false) {
            target = new IccTarget (false, null, null, null, null, null);
        }
        
        GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + iccTargetName + ") " + target.isFound() + "\n");
        
        return target;
    }
    
    /**
     * Looks up the ICC receiver for the given target name.
     * @param iccTgtName
     * @param ignoreServices - when true, ICC services are skipped and only activities are searched.
     */
    public static IccTarget findIccComponentIgnoringServices(final String iccTgtName, final boolean ignoreServices) {
        return PackageManagerUtils.resolveIccComponent(iccTgtName, -1, null, ignoreServices);
    }
} //end class
