/*
 * Declares only native methods with no Java bodies: static calls that read application, device and
 * user IDs, pass device details and set a legacy provisioning ID, and instance calls that start
 * and finish the native side and set device and user IDs. Every call needs the native library that
 * provides these symbols to be loaded first.
 */
package com.solmetro.gd.ndkproxy.util;

/**
 * This class will hold configuration used to control JNI function running
 */
public class PrefsConfig {
    protected static native String getApplicationId();
    protected static native String getDeviceId();
    protected static native String getUserId();
    /**
     * Takes fifteen strings, an int API level and a simulator flag in fixed order; the native side
     * binds by name and parameter types, so changing the types breaks the link.
     */
    protected static native void initDeviceInfo(String deviceInfoId,
                                      String deviceInfoType,String deviceInfoModel,String deviceInfoManufacturer,
                                      String deviceInfoOS,String deviceInfoOSVer,int deviceInfoOSApiLevel,
                                      String deviceInfoOSSecPatch,String deviceInfoUdid, String deviceInfoCpuArch,
                                      String deviceInfoClientId, String deviceInfoIscVersion, String deviceInfoAppId,
                                      String deviceInfoAppVer, String deviceInfoAppVerCode, String deviceInfoLocale,
                                      boolean deviceInfoSimulator);
    protected static native void setLegacyProvID(String id);
    protected native void finishNative();
    protected native void ndkInit();
    protected native void obtainSharedUserId();
    protected native void setProvDeviceId(String deviceId);
    protected native void setUserId(String userId);
}
