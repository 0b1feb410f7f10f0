/*
 * Shared base for sensors. start stores the context, marks the sensor running, and resets lastTime
 * to now and lastSent to -1. stop only clears the running flag, and collect stamps lastTime. The
 * poll and scan methods do nothing here, so subclasses override them.
 */
package app.device.sensors;

import android.content.Context;

import config.AppSettings;

abstract class BaseScanComponent implements ScanStrategy{
    int type;
    Context context;
    static AppSettings analytics = AppSettings.getInstance();
    boolean running = false;
    long lastTime;
    long lastSent;
    @Override
    public int getType() {
        return type;
    }

    @Override
    public void collect() {
        lastTime = System.currentTimeMillis();
    }

    public void stop(Context context) {
        logging.Logger.debug(new Throwable(), "DCBAS", "");
        if (running) {
            running = false;
        }
    }

    public void start(Context context) throws Exception {
        logging.Logger.debug(new Throwable(), "DCBAS", "");

        this.context = context;
        running = true;
        lastTime =  System.currentTimeMillis();
        // A value of -1 marks that nothing has been sent since start.
        lastSent = -1;
    }

    public void setPollStart(float pollStart) {
    }

    public void runScan() {

    }

    public float getPollInterval() {
        return 0.0F;
    }

    public void setPollInterval(float v) {

    }
}
