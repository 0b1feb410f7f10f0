package app.device.sensors;

import tasks.BackgroundTask;
import logging.Logger;

/**
 * Background task run on each poll. It refreshes the sensor before reporting, because report sends
 * what collect gathered. With a null strategy it does nothing.
 */
class SensorPollTask extends BackgroundTask {
    private ScanStrategy strategy;

    SensorPollTask(ScanStrategy sensor) {
        strategy = sensor;
    }

    @Override
    protected Void doInBackground(Object... objects) {
        Logger.log(new Throwable(), "DCPSW", "");

        if (strategy != null) {
            strategy.collect();
            strategy.report();
        }
        Logger.log(new Throwable(), "DCPSW", "");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    @Override
    protected void onCancelled() {
        Logger.log(new Throwable(), "DCPSW", "");
        return;
    }
}
