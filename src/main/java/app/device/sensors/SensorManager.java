/*
 * Holds the process-wide sensor sets and drives collection through a bound scan service.
 * applyPolicy stops any running collection, registers or drops each sensor according to the
 * current policy, then queues SensorStartTask, which creates the service connection and binds.
 * When the service connects, startCollecting hands a copy of enabledSensors to a SensorCollectTask
 * and sets collecting. stopCollecting unbinds, clears collecting and stops every enabled sensor.
 * Both sensor maps and the collecting flag are static and shared by all callers.
 */
package app.device.sensors;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.garrobex.security.mtd.policy.MTDPolicy;

import config.AppSettings;
import logging.Logger;
import security.scan.service.ScanService;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry. registeredSensors holds every registered sensor. enabledSensors holds those
 * given poll timing, and only those are collected and stopped.
 */
public class SensorManager {
    private static SensorManager instance = null;
    /**
     * Set true only after a collect task is queued on service connect or restart, and set false
     * only in stopCollecting.
     */
    private static boolean collecting = false;
    private static HashMap<Integer, ScanStrategy> registeredSensors = new HashMap<>();
    private static HashMap<Integer, ScanStrategy> enabledSensors = new HashMap<>();
    private ServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared on disconnect; passed on to each collect task.
     */
    private ScanService sensorService;

    private SensorManager() {
    }

    /**
     * Returns null when no sensor with that id is enabled.
     */
    static ScanStrategy getEnabledSensor(int key) { return enabledSensors.get(key); }

    public static SensorManager getInstance() {
        if (instance == null) {
            instance = new SensorManager();
        }
        return instance;
    }

    private static void setCollecting(boolean flag) {
        collecting = flag;
    }

    public static boolean isCollecting() {
        Logger.log(new Throwable(), "DCSM", "" + (collecting?"true":"false"));
        return collecting;
    }

    private void startCollecting(Context context) {
        Logger.log(new Throwable(), "DCSM", "");
        try {
            (new SensorCollectTask(context, (HashMap<Integer, ScanStrategy>)enabledSensors.clone(), true, sensorService)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Reached only if queuing did not throw; a thrown exception is swallowed and
            // collecting stays false.
            setCollecting(true);
        } catch (Exception e) {}
    }

    public static void applyPolicy(Context context) {
        Logger.log(new Throwable(), "DCSM", "");
        AppSettings appSettings = AppSettings.getInstance();
        MTDPolicy policy = appSettings.getPolicy(true);

        // A disabled or suspended app only stops collection; the sensor sets are left as they are
        // and nothing restarts.
        if (!appSettings.isEnabled() || appSettings.isSuspended()) {
            if (SensorManager.isCollecting()) {
                SensorManager.getInstance().stopCollecting(context);
            }
        } else {
            // Collection is stopped first, so every sensor in the old enabled set is stopped
            // before the sets change.
            if (SensorManager.isCollecting()) {
                SensorManager.getInstance().stopCollecting(context);
            }

            // Each block below follows one pattern. When the policy needs the sensor, it is
            // registered and given timing, which adds it to enabledSensors; otherwise it is
            // dropped from enabledSensors.
            if (policy.isApkSideloadEnabled() ||
                policy.isSafeWiFiEnabled() ||
                (policy.isDataCollectionEnabled() && policy.isDataCollectionAnalyticsIdentitySensorEnabled())) {
                SensorManager sensors = SensorManager.getInstance();
                // A failure here is logged and the later blocks still run; blocks without a try
                // let an exception leave applyPolicy.
                try {
                    sensors.registerSensor(DeviceInfoCollector.getInstance());
                    sensors.setPollTiming(SensorType.ANALYTICS_IDENTITY, policy.getDataCollectionAnalyticsIdentitySensorPollStart(), policy.getDataCollectionAnalyticsIdentitySensorPollInterval());
                } catch (Exception e) {
                    Logger.logError("DCSM", "", e);
                }
            } else {
                // Only removes the sensor from enabledSensors. It stays in registeredSensors.
                SensorManager.getInstance().unregisterSensor(SensorType.ANALYTICS_IDENTITY, context);
            }

            if (policy.isApkSideloadEnabled() ||
                policy.isApkScanningEnabled() ||
                (policy.isDataCollectionEnabled() && policy.isDataCollectionAppsSensorEnabled())) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(ApplicationsSensor.getInstance());
                sensors.setPollTiming(SensorType.APPLICATIONS_SENSOR, policy.getDataCollectionAppsSensorPollStart(), policy.getDataCollectionAppsSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.APPLICATIONS_SENSOR, context);
            }

            if (policy.isDataCollectionEnabled() && policy.isDataCollectionBatterySensorEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(BatterySensor.getInstance());
                sensors.setPollTiming(SensorType.BATTERY_SENSOR, policy.getDataCollectionBatterySensorPollStart(), policy.getDataCollectionBatterySensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.BATTERY_SENSOR, context);
            }

            if (policy.isDataCollectionEnabled() && policy.isDataCollectionThreadsSensorEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(ThreadSensor.getInstance());
                sensors.setPollTiming(SensorType.THREADS_SENSOR, policy.getDataCollectionThreadsSensorPollStart(), policy.getDataCollectionThreadsSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.THREADS_SENSOR, context);
            }

            // One files flag governs three sensors, and the proc-mounts sensor takes the files
            // poll timing.
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionFilesSensorEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(FileScanner.getInstance());
                sensors.registerSensor(ProcMountsSensor.getInstance());
                sensors.registerSensor(LogCollector.getInstance());
                sensors.setPollTiming(SensorType.FILES_SENSOR, policy.getDataCollectionFilesSensorPollStart(), policy.getDataCollectionFilesSensorPollInterval());
                sensors.setPollTiming(SensorType.PROC_DATA_SENSOR, policy.getDataCollectionFilesSensorPollStart(), policy.getDataCollectionFilesSensorPollInterval());
                sensors.setPollTiming(SensorType.LOGS_SENSOR, policy.getDataCollectionAppsSensorPollStart(), policy.getDataCollectionAppsSensorPollInterval());
            } else {
                SensorManager sensors = SensorManager.getInstance();
                sensors.unregisterSensor(SensorType.FILES_SENSOR, context);
                sensors.unregisterSensor(SensorType.PROC_DATA_SENSOR, context);
                sensors.unregisterSensor(SensorType.LOGS_SENSOR, context);
            }

            if (policy.isDataCollectionEnabled() && policy.isDataCollectionPropertiesSensorEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(SystemPropertiesSensor.getInstance());
                sensors.setPollTiming(SensorType.SYSTEM_PROPERTIES_SENSOR, policy.getDataCollectionPropertiesSensorPollStart(), policy.getDataCollectionPropertiesSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.SYSTEM_PROPERTIES_SENSOR, context);
            }

            if (policy.isDataCollectionEnabled() && policy.isDataCollectionLibrariesSensorEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(LibraryScanner.getInstance());
                sensors.setPollTiming(SensorType.LIBRARIES_SENSOR, policy.getDataCollectionLibrariesSensorPollStart(), policy.getDataCollectionLibrariesSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.LIBRARIES_SENSOR, context);
            }

            // Any one of these four conditions enables the network sensor.
            if (policy.isMiTMDetectionEnabled() ||
                    policy.isSafeWiFiEnabled() ||
                    (policy.isDataCollectionEnabled() && policy.isDataCollectionNetworkingSensorEnabled()) ||
                    policy.isApkScanningEnabled()) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(NetworkStateSensor.getInstance());
                sensors.setPollTiming(SensorType.NETWORKING_SENSOR, policy.getDataCollectionNetworkingSensorPollStart(), policy.getDataCollectionNetworkingSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.NETWORKING_SENSOR, context);
            }

            if (policy.isMiTMDetectionEnabled() ||
                    (policy.isDataCollectionEnabled() && policy.isDataCollectionCertificateSensorEnabled())) {
                SensorManager sensors = SensorManager.getInstance();
                sensors.registerSensor(CaCertificatesSensor.getInstance());
                sensors.setPollTiming(SensorType.CA_CERTIFICATES_SENSOR, policy.getDataCollectionCertificateSensorPollStart(), policy.getDataCollectionCertificateSensorPollInterval());
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.CA_CERTIFICATES_SENSOR, context);
            }

            if (policy.isDataCollectionEnabled() && policy.isDataCollectionDeviceSecuritySensorEnabled()) {
                try {
                    SensorManager sensors = SensorManager.getInstance();
                    sensors.registerSensor(SelfTestScanner.getInstance());
                    sensors.setPollTiming(SensorType.DYNAMICS_INTEGRITY_SENSOR, policy.getDataCollectionDeviceSecuritySensorPollStart(), policy.getDataCollectionDeviceSecuritySensorPollInterval());
                } catch (Exception e) {
                    Logger.logError("DCSM", "", e);
                }
            } else {
                SensorManager.getInstance().unregisterSensor(SensorType.DYNAMICS_INTEGRITY_SENSOR, context);
            }

            // collecting was cleared above, so this queues a start task; collecting turns true
            // only later, in startCollecting, after the service connects.
            if (!SensorManager.isCollecting()) {
                SensorManager.getInstance().runSensorStartTask(context);
            }
        }
    }

    void bindSensorService(Context context) {
        // Requires createServiceConnection to have run first; BIND_AUTO_CREATE creates the service
        // if it is not already running.
        context.getApplicationContext().bindService(ScanService.createIntent(context), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void registerSensor(ScanStrategy sensor) {
        Logger.log(new Throwable(), "DCSM", " " + SensorType.fromId(sensor.getType()));
        // Keyed by type id, so registering another sensor of the same type replaces the earlier
        // one. Registering alone does not enable the sensor.
        registeredSensors.put(sensor.getType(), sensor);
    }

    /**
     * start is passed to setPollStart and interval to setPollInterval. A sensor joins
     * enabledSensors here, not in registerSensor.
     */
    public void setPollTiming(SensorType type, float start, float interval) {
        ScanStrategy sensor = registeredSensors.get(type.getId());
        // A type that was never registered is skipped, so it never reaches enabledSensors.
        if(sensor != null) {
            sensor.setPollStart(start);
            sensor.setPollInterval(interval);
            enabledSensors.put(sensor.getType(), sensor);
            Logger.log(new Throwable(), "DCSM", " " + type.name());
        }
    }

    public void unregisterSensor(SensorType type, Context context) {
        // Only enabledSensors changes and the sensor is not stopped here; applyPolicy stops
        // collection before calling this.
        ScanStrategy sensor = enabledSensors.get(type.getId());
        if(sensor != null) {
            enabledSensors.remove(sensor.getType());
            Logger.log(new Throwable(), "DCSM", " " + type.name());
        }
    }

    public void restartCollecting(Context context) {
        // Does nothing unless already collecting. Otherwise it queues a fresh collect task over a
        // copy of the current enabled set, passing false.
        if (collecting) {
            try {
                Logger.log(new Throwable(), "DCSM", "");
                (new SensorCollectTask(context, (HashMap<Integer, ScanStrategy>)enabledSensors.clone(), false, sensorService)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setCollecting(true);
            } catch (Exception e) {}
        }
    }

    void createServiceConnection(final Context context) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.log(new Throwable(), "DCSM", "");

                ScanService.LocalBinder binder = (ScanService.LocalBinder) service;
                // The cast requires the service to return a ScanService.LocalBinder.
                sensorService = binder.getService();
                // Collection starts only here, once the bind completes.
                startCollecting(context);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the reference is cleared; collecting and the sensors are left as they are.
                sensorService = null;
                Logger.log(new Throwable(), "DCSM", "");
            }
        };
    }

    public void runSensorStartTask(Context context) {
        // Skipped while collecting, so a running collection does not bind again.
        if (!collecting) {
            try {
                Logger.log(new Throwable(), "DCSM", "");
                (new SensorStartTask(context)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {}
        }
    }

    public void stopCollecting(Context context) {
        if (collecting) {
            Logger.log(new Throwable(), "DCSM", "");

            // Sensors are still stopped if unbinding throws. The error is logged and collecting
            // is cleared either way.
            try {
                context.getApplicationContext().unbindService(serviceConnection);
                ScanService.stopIfIdle(context);
            } catch (Exception e) {
                Logger.logError("DCSM", "", e);
            }
            setCollecting(false);

            // Each enabled sensor is stopped in its own try, so one failure does not end the loop.
            // Sensors present only in registeredSensors are not stopped.
            for (Map.Entry<Integer, ScanStrategy> entry : enabledSensors.entrySet()) {
                try {
                    ScanStrategy sensor = entry.getValue();
                    Logger.log(new Throwable(), "DCSM", " " + SensorType.fromId(sensor.getType()));
                    sensor.stop(context);
               } catch (Exception e) {
                   Logger.logError("DCSM", "", e);
               }
            }
        }
    }
}
