/*
 * Shared helper for sensors that describe installed packages through the PackageManager. start
 * must run first, because it stores the manager that buildPackageInfo queries. buildPackageInfo
 * looks up one package with its signatures and flattens the result into a string-keyed map. The
 * map holds the label, install path or paths, package name, installer, version name and code,
 * install and update times, a system-app flag, and SHA-256 signature hashes. When the package is
 * not found, the map comes back empty, and callers such as ApplicationsSensor treat an empty map
 * as "skip".
 */
package app.device.sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import logging.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic class for monitors that use the package manager service.
 */
abstract class PackageSensor extends BaseScanComponent {
    /**
     * Set in start. buildPackageInfo must not be called before that.
     */
    PackageManager packageManager;

    /**
     * This method parses a signature array and gets the SHA256 hashes of those signatures.
     *
     * @param signatures the signature array.
     * @return the string list of signature hashes.
     */
    private ArrayList<String> getSignatureHashes(Signature[] signatures){
        ArrayList<String> signatureHashes = new ArrayList<>();
        // The array must not be null; buildPackageInfo checks for null before calling. An empty
        // array yields an empty list.
        if(signatures.length > 0){
            try {
                // One digest instance is reused for every signature, since digest() resets it
                // after each call.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (int i = 0; i < signatures.length; i++) {
                    byte[] hash = digest.digest(signatures[i].toByteArray());
                    // BigInteger with signum 1 reads the hash bytes as unsigned. %064X writes
                    // upper-case hex, zero-padded to 64 digits, so a hash starting with bytes 00
                    // 1F becomes "001F..." instead of losing its leading zeros.
                    if (String.format("%064X", new BigInteger(1, hash)) != null) {
                        signatureHashes.add(String.format("%064X", new BigInteger(1, hash)));
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                Logger.logException("DCBA", "", e);
            }
        }
        return signatureHashes;
    }

    /**
     * starts the package manager references.
     *
     * @param context the context reference.
     */
    @Override
    public void start(Context context) throws Exception{
        super.start(context);
        Logger.debug(new Throwable(), "DCBA", "");
        // The manager is assigned only after the parent start succeeds. If that start throws,
        // packageManager stays unset.
        this.packageManager = context.getPackageManager();
    }

    /**
     * builds a HashMap with information related to a package.
     * @param packageId the package name.
     * @return a HashMap with sensor keys.
     */
    HashMap<String, Object> buildPackageInfo(String packageId) {
        // If getPackageInfo throws NameNotFoundException, the catch leaves this map empty.
        HashMap<String, Object> packageInfo = new HashMap<>();
        try {
            // GET_SIGNATURES is what fills packageMetadata.signatures, which is read further down.
            PackageInfo packageMetadata = this.packageManager.getPackageInfo(packageId, PackageManager.GET_SIGNATURES);
            ApplicationInfo applicationMetadata = packageMetadata.applicationInfo;
            packageInfo.put("applicationName", this.packageManager.getApplicationLabel(applicationMetadata).toString());
            String applicationPackageInstaller = this.packageManager.getInstallerPackageName(packageId);
            // Path layout depends on split APKs. With no splits, "applicationPath" holds one
            // string. With splits, "applicationPaths" holds an array: the base directory first,
            // then every non-null split; a base plus two splits gives three entries. With no
            // sourceDir, "applicationPath" is "". Consumers must handle both keys.
            if(applicationMetadata.sourceDir != null && applicationMetadata.splitSourceDirs == null) {
                packageInfo.put("applicationPath", applicationMetadata.sourceDir);
            }else if(applicationMetadata.sourceDir != null){
                ArrayList<String> list = new ArrayList<>();
                list.add(applicationMetadata.sourceDir);
                for (String path : applicationMetadata.splitSourceDirs) {
                    if (path != null) {
                        list.add(path);
                    }
                }
                packageInfo.put("applicationPaths", list.toArray());
            }else{
                packageInfo.put("applicationPath", "");
            }
            // Optional string fields are written as "" rather than left out, so these keys are
            // always present in a non-empty map.
            if(packageId != null) {
                packageInfo.put("applicationPackage", packageId);
            }else{
                packageInfo.put("applicationPackage", "");
            }
            if(applicationPackageInstaller != null) {
                packageInfo.put("applicationInstallerPackage", applicationPackageInstaller);
            }else{
                packageInfo.put("applicationInstallerPackage", "");
            }
            if(packageMetadata.versionName != null) {
                packageInfo.put("applicationPackageVersion", packageMetadata.versionName);
            }else{
                packageInfo.put("applicationPackageVersion", "");
            }
            packageInfo.put("applicationPackageVersionCode", packageMetadata.versionCode);
            packageInfo.put("applicationFirstInstallTime", packageMetadata.firstInstallTime);
            packageInfo.put("applicationLastUpdateTime", packageMetadata.lastUpdateTime);
            // The value is 1 if any of the system, updated-system or persistent flags is set. For
            // example, a preinstalled app updated from a store has FLAG_UPDATED_SYSTEM_APP and
            // gets 1. It is stored as an int, not a boolean.
            int isSystemApp = ((applicationMetadata.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_PERSISTENT)) > 0) ? 1 : 0;
            packageInfo.put("isSystemApplication", isSystemApp);
            if(packageMetadata.signatures != null) {
                ArrayList<String> signatureHashes = getSignatureHashes(packageMetadata.signatures);
                // Unlike the string fields, "applicationSignatures" is omitted entirely when no
                // hash was produced.
                if (!signatureHashes.isEmpty()) {
                    packageInfo.put("applicationSignatures", signatureHashes.toArray());
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("DCBA", "", e);
        }
        return packageInfo;
    }
}
