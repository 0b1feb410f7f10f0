/*
 * Runs two native storage self-tests on collect and records each one as PASS or FAIL on report.
 * start initialises the native bridge after the base start, and stop finishes it while the sensor
 * is still running. A lock on the instance keeps report from seeing one result updated without the
 * other.
 */
package app.device.sensors;

import android.content.Context;

import gd.bridge.WindowSwitchBridge;

public class SelfTestScanner extends BaseScanComponent {
    static SelfTestScanner instance;
    private WindowSwitchBridge windowBridge = null;
    private boolean fileStorageOk = false;
    private boolean dbStorageOk = false;

    /**
     * Lazy singleton without locking. A failing constructor leaves instance null, so the next call
     * tries again.
     */
    public static SelfTestScanner getInstance() throws Exception {
        if (instance == null) {
            instance = new SelfTestScanner();
        }
        return instance;
    }

    private SelfTestScanner() throws Exception {
        type = SensorType.DYNAMICS_INTEGRITY_SENSOR.getId();
        windowBridge = new WindowSwitchBridge();
    }

    @Override
    public void collect() {
        super.collect();
        // The tests run only between start and stop. At other times the last results stay as they
        // are and are only logged.
        if (running) {
            synchronized (this) {
                fileStorageOk = windowBridge.runFileStorageSelfTest();
                dbStorageOk = windowBridge.runDbStorageSelfTest();
            }
        }
        logging.Logger.debug(new Throwable(), "DCDI", "" + fileStorageOk+":"+dbStorageOk);
    }

    @Override
    public void report() {
        logging.Logger.debug(new Throwable(), "DCDI", "");
        if (running) {
            synchronized (this) {
                analytics.recordString(lastTime, "secureFileStorageSelfTest", (fileStorageOk ? "PASS" : "FAIL"));
                analytics.recordString(lastTime, "secureDBStorageSelfTest", (dbStorageOk ? "PASS" : "FAIL"));
            }
        }
    }

    @Override
    public void stop(Context context) {
        logging.Logger.debug(new Throwable(), "DCDI", "");
        // The native finish is called only while running, so a second stop does not finish twice.
        if (running) {
            windowBridge.stopNative();
        }
        super.stop(context);
    }

    public void start(Context context) throws Exception {
        super.start(context);
        logging.Logger.debug(new Throwable(), "DCDI", "");
        // super.start has already marked the sensor running before this call. A GDError thrown
        // from initNative propagates to the caller.
        windowBridge.initNative();
    }
}
