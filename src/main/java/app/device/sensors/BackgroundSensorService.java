/*
 * Routes sensor-polling intents to the scan of the matching enabled sensor. Both entry points
 * follow the same path: check for the polling action, read the "SENSOR_ID" extra, look the sensor
 * up through SensorManager.getEnabledSensor, and hand it to pollSensor. startHandlerThread must
 * run first, because pollSensor skips the scan while the handler is still null. The scan itself
 * runs on whichever thread called pollSensor, not on the handler thread.
 */
package app.device.sensors;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import android.support.annotation.NonNull;

import logging.Logger;

public abstract class BackgroundSensorService extends WorkService {

    /**
     * Set only by startHandlerThread. pollSensor uses only whether it is null, as a readiness
     * flag.
     */
    private Handler handler;

    protected void handleStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Logger.debug(new Throwable(), "DCSH", " " + action);
            if ("MTDBackgroundService.intent.action.SENSOR_POLLING".equals(action)) {
                // An intent without the extra looks up id 0.
                int sensorId = intent.getIntExtra("SENSOR_ID", 0);
                ScanStrategy enabledSensor = SensorManager.getEnabledSensor(sensorId);
                // A null result means the id has no enabled sensor, and the intent is then
                // ignored.
                if (enabledSensor != null) {
                    pollSensor(enabledSensor);
                }
            }
        }
    }

    // the scan only runs once the handler thread has been started
    protected void pollSensor(ScanStrategy scannable) {
        Logger.debug(new Throwable(), "DCSH","");
        if (handler!=null) {
            Logger.debug(new Throwable(), "DCSH","");
            scannable.runScan();
        }
    }

    protected void handleIntent(@NonNull Intent intent) {
        // The null check still runs at runtime even though the parameter is annotated @NonNull.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Logger.debug(new Throwable(), "DCSH", "" + action);
            if ("MTDBackgroundService.intent.action.SENSOR_POLLING".equals(action)) {
                int sensorId = intent.getIntExtra("SENSOR_ID", 0);
                ScanStrategy enabledSensor = SensorManager.getEnabledSensor(sensorId);
                if (enabledSensor != null) {
                    pollSensor(enabledSensor);
                }
            }
        }
    }

    protected void startHandlerThread() {
        Logger.debug(new Throwable(), "DCSH","");
        HandlerThread handlerThread =  new HandlerThread("MTDBackgroundService.bg");
        handlerThread.start();
        // The handler is bound to the new thread's looper, but this class never posts work to it.
        handler = new Handler(handlerThread.getLooper());
    }
}
