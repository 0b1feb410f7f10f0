package app.device.sensors;

import android.content.Context;

import logging.Logger;

/**
 * Generic class for monitors that use the context service.
 */
abstract class ContextSensor extends PeriodicScanTask {

    /**
     * Adds only a debug log to the inherited start.
     */
    @Override
    public void start(Context context) throws Exception{
        super.start(context);
        Logger.debug(new Throwable(), "DCBF", "");
    }
}
