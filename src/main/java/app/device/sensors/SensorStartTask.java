/*
 * Creates SensorManager's service connection and then binds the scan service, on a background
 * thread. Binding needs the connection just created, and collection starts only once the service
 * connects.
 */
package app.device.sensors;

import android.content.Context;

import tasks.BackgroundTask;
import logging.Logger;

class SensorStartTask extends BackgroundTask {
    private Context context;

    SensorStartTask(Context anotherContext) {
        context = anotherContext;
    }

    @Override
    protected Void doInBackground(Object... objects) {
        Logger.log(new Throwable(), "DCSDCW", "");
        SensorManager.getInstance().createServiceConnection(context);
        SensorManager.getInstance().bindSensorService(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    @Override
    protected void onCancelled() {
        Logger.log(new Throwable(), "DCSDCW", "");
        return;
    }
}
