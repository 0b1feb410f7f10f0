/*
 * Wraps the native preferences configuration so each call into it runs under the shared native
 * lock. reportDeviceInfo forwards device and app details to the static initDeviceInfo and logs
 * some of them, and initNdk runs the native initialisation. Both hold
 * NativeExecutionHandler.nativeLockApi, so they never overlap with other native calls that take
 * that lock.
 */
package gd.bridge;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.util.PrefsConfig;

public class NdkPrefsBridge extends PrefsConfig {
    public NdkPrefsBridge() {
        super();
    }

    /**
     * Any Exception from the native call is logged and swallowed, so callers cannot tell whether
     * the values were stored. The logging happens inside the lock, after the call succeeds.
     */
    public static void reportDeviceInfo(String deviceModel, String hardwareModel,
                                           String deviceLocale, String deviceOs,
                                           String deviceOsVersion, String deviceOsBuildId,
                                           int deviceOsBuildLevel, String androidSecurityPatch,
                                           String appName, String appID,
                                           String appVersion, String appFileContainerFolder,
                                           String appCacheFolder, String appDataFolder,
                                           String applicationPermissionsEntitlements, String deviceClass, boolean locationServicesEnabled) {
        logging.Logger.debug(new Throwable(), "DCAI", "");
        try {
            // This is the same lock object that WindowSwitchBridge uses, so device info and window
            // calls run one at a time.
            synchronized (NativeExecutionHandler.nativeLockApi) {
                PrefsConfig.initDeviceInfo(deviceModel, hardwareModel, deviceLocale,
                        deviceOs, deviceOsVersion, deviceOsBuildId,
                        deviceOsBuildLevel, androidSecurityPatch, appName,
                        appID, appVersion, appFileContainerFolder,
                        appCacheFolder, appDataFolder, applicationPermissionsEntitlements, deviceClass, locationServicesEnabled);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceModel);
                logging.Logger.debug(new Throwable(), "DCAI", " "+hardwareModel);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceLocale);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceClass);
                logging.Logger.debug(new Throwable(), "DCAI", " "+locationServicesEnabled);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceOs);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceOsVersion);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceOsBuildId);
                logging.Logger.debug(new Throwable(), "DCAI", " "+deviceOsBuildLevel);
                logging.Logger.debug(new Throwable(), "DCAI", " "+appName);
                logging.Logger.debug(new Throwable(), "DCAI", " "+appID);
                logging.Logger.debug(new Throwable(), "DCAI", " "+appVersion);
                logging.Logger.debug(new Throwable(), "DCAI", " "+appFileContainerFolder);
                logging.Logger.debug(new Throwable(), "DCAI", " "+appCacheFolder);
            }
        } catch (Exception ex) {
            logging.Logger.error("DCAI", "", ex);
        }
    }

    /**
     * A GDError is logged as a warning and rethrown. Every other Throwable, errors included, is
     * logged and swallowed, so other failures return normally.
     */
    public void initNdk() throws Exception {
        try {
            synchronized (NativeExecutionHandler.nativeLockApi) {
                ndkInit();
            }
        } catch (com.solmetro.gd.error.GDError er) {
            logging.Logger.warn(new Throwable(), "DCAI", ""+er);
            throw er;
        } catch (Throwable t) {
            logging.Logger.error("DCAI", "", t);
        }
    }
}
