/*
 * Read-only view over a tree of policy objects. The general upload limits live in its own fields,
 * while APK scanning, sideloading, man-in-the-middle, Wi-Fi and data-collection settings sit in
 * sub-policy objects it owns. All fields are protected and there are no setters, so a subclass or
 * same-package code must fill them. The getters then just return current values, except the four
 * list getters, which filter through convertToGeneric. Everything reads false or 0 until filled.
 */
package com.garrobex.security.mtd.policy;

import java.util.ArrayList;
import java.util.List;

// Model of the MTD policy
public class MTDPolicy
{
    // general setting
    protected boolean mEnabled  = false;
    /**
     * Upload switches and limits per network type: a monthly limit and a maximum APK size each for
     * Wi-Fi and for cellular, read through the final getters below.
     */
    protected boolean mWifiUpload = false;
    protected long mWifiMonthlylimit = 0;
    protected long mWifiMaxApkSize = 0;
    protected boolean mCellularUpload = false;
    protected long mCellMonthlylimit = 0;
    protected long mCellMaxApkSize = 0;

    // apk scanning
    protected ApkPolicy mApk = new ApkPolicy();
    /**
     * Each sub-policy is created when the object is built, so the delegating getters dereference
     * it directly as long as nothing assigns null later.
     */
    protected ApkSideloadPolicy mApkSideload = new ApkSideloadPolicy();

    // miTM
    protected MiTMPolicy mMiTMDetection = new MiTMPolicy();

    // WiFi
    protected SafeWiFiPolicy mSafeWiFi = new SafeWiFiPolicy();

    // data collection
    protected DataCollectionPolicy mDataCollection = new DataCollectionPolicy();

    /**
     * Clean up the list as to have only Strings
     */
    protected List<String> convertToGeneric(final List<String> list)
    {
        // The parameter is typed List<String>, but the ApkPolicy lists are raw and may hold other
        // objects at run time. Iterating as Object and testing instanceof keeps only real Strings.
        // Example: ["com.a", 7, null] yields ["com.a"], because null fails instanceof. A new list
        // is built on every call, so changes to it never reach the policy.
        final List<String> res = new ArrayList<String>();
        for (final Object item : list)
        {
            if (item instanceof String)
            {
                res.add((String) item);
            }
        }
        return res;
    }

    /**
     * The list and network-limit getters are final and can't be overridden, while the boolean and
     * data-collection getters can.
     */
    public final List<String> getAppsBlackList()
    {
        // Passing the raw ArrayList where List<String> is expected compiles only as an unchecked
        // conversion, which is why the element filter is needed.
        return convertToGeneric(mApk.mAppsBlackList);
    }

    public final List<String> getAppsWhiteList()
    {
        return convertToGeneric(mApk.mAppsWhiteList);
    }

    public final long getCellularMaxApkSize()
    {
        return mCellMaxApkSize;
    }

    public final long getCellularMonthlyLimit()
    {
        return mCellMonthlylimit;
    }

    public final List<String> getCertBlackList()
    {
        return convertToGeneric(mApk.mCertBlackList);
    }

    public final List<String> getCertWhiteList()
    {
        return convertToGeneric(mApk.mCertWhiteList);
    }

    /**
     * The data-collection getters copy fields straight from mDataCollection, and none checks
     * isDataCollectionEnabled. A sensor getter can therefore report enabled, or a nonzero
     * interval, while collection is off.
     */
    public int getDataCollectionAnalyticsIdentitySensorPollInterval()
    {
        return mDataCollection.mAnalyticsIdentityPollInterval;
    }

    public int getDataCollectionAnalyticsIdentitySensorPollStart()
    {
        return mDataCollection.mAnalyticsIdentityPollStart;
    }

    public int getDataCollectionAppsSensorPollInterval()
    {
        return mDataCollection.mAppsSensorPollInterval;
    }

    public int getDataCollectionAppsSensorPollStart()
    {
        return mDataCollection.mAppsSensorPollStart;
    }

    public int getDataCollectionBatterySensorPollInterval()
    {
        return mDataCollection.mBatterySensorPollInterval;
    }

    public int getDataCollectionBatterySensorPollStart()
    {
        return mDataCollection.mBatterySensorPollStart;
    }

    public int getDataCollectionCertificateSensorPollInterval()
    {
        return mDataCollection.mCertificateSensorPollInterval;
    }

    public int getDataCollectionCertificateSensorPollStart()
    {
        return mDataCollection.mCertificateSensorPollStart;
    }

    public int getDataCollectionDeviceSecuritySensorPollInterval()
    {
        return mDataCollection.mDeviceSecuritySensorPollInterval;
    }

    public int getDataCollectionDeviceSecuritySensorPollStart()
    {
        return mDataCollection.mDeviceSecuritySensorPollStart;
    }

    public int getDataCollectionFilesSensorPollInterval()
    {
        return mDataCollection.mFilesSensorPollInterval;
    }

    public int getDataCollectionFilesSensorPollStart()
    {
        return mDataCollection.mFilesSensorPollStart;
    }

    public int getDataCollectionLibrariesSensorPollInterval()
    {
        return mDataCollection.mLibrariesSensorPollInterval;
    }

    public int getDataCollectionLibrariesSensorPollStart()
    {
        return mDataCollection.mLibrariesSensorPollStart;
    }

    public int getDataCollectionNetworkingSensorPollInterval()
    {
        return mDataCollection.mNetworkingSensorPollInterval;
    }

    public int getDataCollectionNetworkingSensorPollStart()
    {
        return mDataCollection.mNetworkingSensorPollStart;
    }

    public int getDataCollectionPropertiesSensorPollInterval()
    {
        return mDataCollection.mPropertiesSensorPollInterval;
    }

    public int getDataCollectionPropertiesSensorPollStart()
    {
        return mDataCollection.mPropertiesSensorPollStart;
    }

    public int getDataCollectionThreadsSensorPollInterval()
    {
        return mDataCollection.mThreadsSensorPollInterval;
    }

    public int getDataCollectionThreadsSensorPollStart()
    {
        return mDataCollection.mThreadsSensorPollStart;
    }

    /**
     * Upload sizes come back as long and the channel and interval as int, matching the
     * DataCollectionPolicy field types.
     */
    public long getDataCollectionUploadCellularMaxSize()
    {
        return mDataCollection.mUploadCellularMaxSize;
    }

    public int getDataCollectionUploadChannel()
    {
        return mDataCollection.mUploadChannel;
    }

    public int getDataCollectionUploadInterval()
    {
        return mDataCollection.mUploadInterval;
    }

    public long getDataCollectionUploadMaxStorageSize()
    {
        return mDataCollection.mUploadMaxStorageSize;
    }

    public final long getWiFiMaxApkSize()
    {
        return mWifiMaxApkSize;
    }

    public final long getWiFiMonthlyLimit()
    {
        return mWifiMonthlylimit;
    }

    /**
     * The two priority flags are stored and returned independently, so both can read true at once.
     */
    public boolean isApkBlackListPriority()
    {
        return mApk.mApkBlackListPriority;
    }

    /**
     * The scanning flags read the ApkPolicy object, while sideloading reads the separate
     * ApkSideloadPolicy.
     */
    public boolean isApkScanningEnabled()
    {
        return mApk.mEnabled;
    }

    public boolean isApkScanningSystemAppsEnabled()
    {
        return mApk.mSystemAppsScanEnabled;
    }

    public boolean isApkSideloadEnabled()
    {
        return mApkSideload.mSideloadEnabled;
    }

    public boolean isApkWhiteListPriority()
    {
        return mApk.mApkWhiteListPriority;
    }

    public boolean isCellularUploadEnabled()
    {
        return mCellularUpload;
    }

    public boolean isDataCollectionAnalyticsIdentitySensorEnabled()
    {
        return mDataCollection.mAnalyticsIdentityEnabled;
    }

    public boolean isDataCollectionAppsSensorEnabled()
    {
        return mDataCollection.mAppsSensorEnabled;
    }

    public boolean isDataCollectionBatterySensorEnabled()
    {
        return mDataCollection.mBatterySensorEnabled;
    }

    public boolean isDataCollectionCertificateSensorEnabled()
    {
        return mDataCollection.mCertificateSensorEnabled;
    }

    public boolean isDataCollectionDeviceSecuritySensorEnabled()
    {
        return mDataCollection.mDeviceSecuritySensorEnabled;
    }

    public boolean isDataCollectionEnabled()
    {
        return mDataCollection.mDataCollectionEnabled;
    }

    public boolean isDataCollectionFilesSensorEnabled()
    {
        return mDataCollection.mFilesSensorEnabled;
    }

    public boolean isDataCollectionLibrariesSensorEnabled()
    {
        return mDataCollection.mLibrariesSensorEnabled;
    }

    public boolean isDataCollectionNetworkingSensorEnabled()
    {
        return mDataCollection.mNetworkingSensorEnabled;
    }

    public boolean isDataCollectionPropertiesSensorEnabled()
    {
        return mDataCollection.mPropertiesSensorEnabled;
    }

    public boolean isDataCollectionThreadsSensorEnabled()
    {
        return mDataCollection.mThreadsSensorEnabled;
    }

    public long getDataCollectionUploadMaxSize()
    {
        return mDataCollection.mUploadMaxSize;
    }

    /**
     * Returns the general switch held in this class, not any sub-policy flag.
     * isMiTMDetectionEnabled and isSafeWiFiEnabled read the mEnabled field of their own
     * sub-policies.
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }

    public boolean isMiTMDetectionEnabled()
    {
        return mMiTMDetection.mEnabled;
    }

    public boolean isSafeWiFiEnabled()
    {
        return mSafeWiFi.mEnabled;
    }

    public boolean isWiFiUploadEnabled()
    {
        return mWifiUpload;
    }

}
