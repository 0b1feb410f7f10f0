/*
 * Mutable field bag for data-collection settings. It holds upload limits plus, for each of ten
 * sensor groups, an enable flag, a poll start and a poll interval. Every field starts at false or
 * 0.
 */
package com.garrobex.security.mtd.policy;

/**
 * Policy related to data collection
 */
public class DataCollectionPolicy
{

    /**
     * There are no setters, so values change only when a caller assigns the public fields
     * directly.
     */
    public boolean mDataCollectionEnabled = false;
    public int     mUploadInterval = 0;
    public int     mUploadChannel = 0;
    /**
     * Size limits are long while intervals and the channel are int; no units are fixed by this
     * class.
     */
    public long    mUploadMaxSize = 0;
    public long    mUploadCellularMaxSize = 0;
    public long    mUploadMaxStorageSize = 0;
    /**
     * MTDPolicy reads each trio through separate getters without checking mDataCollectionEnabled,
     * so a sensor flag can read true while collection as a whole is off.
     */
    public boolean mAnalyticsIdentityEnabled = false;
    public int     mAnalyticsIdentityPollStart = 0;
    public int     mAnalyticsIdentityPollInterval = 0;
    public boolean mBatterySensorEnabled = false;
    public int     mBatterySensorPollStart = 0;
    public int     mBatterySensorPollInterval = 0;
    public boolean mThreadsSensorEnabled = false;
    public int     mThreadsSensorPollStart = 0;
    public int     mThreadsSensorPollInterval = 0;
    public boolean mAppsSensorEnabled = false;
    public int     mAppsSensorPollStart = 0;
    public int     mAppsSensorPollInterval = 0;
    public boolean mFilesSensorEnabled = false;
    public int     mFilesSensorPollStart = 0;
    public int     mFilesSensorPollInterval = 0;
    public boolean mPropertiesSensorEnabled = false;
    public int     mPropertiesSensorPollStart = 0;
    public int     mPropertiesSensorPollInterval = 0;
    public boolean mLibrariesSensorEnabled = false;
    public int     mLibrariesSensorPollStart = 0;
    public int     mLibrariesSensorPollInterval = 0;
    public boolean mNetworkingSensorEnabled = false;
    public int     mNetworkingSensorPollStart = 0;
    public int     mNetworkingSensorPollInterval = 0;
    public boolean mCertificateSensorEnabled = false;
    public int     mCertificateSensorPollStart = 0;
    public int     mCertificateSensorPollInterval = 0;
    public boolean mDeviceSecuritySensorEnabled = false;
    public int     mDeviceSecuritySensorPollStart = 0;
    public int     mDeviceSecuritySensorPollInterval = 0;

}
