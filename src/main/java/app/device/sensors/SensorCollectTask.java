package app.device.sensors;

import android.content.Context;
import android.os.AsyncTask;

import security.scan.service.ScanService;

import logging.Logger;

import tasks.BackgroundTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the scan collect task calling all sensors attached to this device.
 *
 */
public class SensorCollectTask extends BackgroundTask {

    private Context context;
    /**
     * Keyed by integer. Each pass below walks the entries in HashMap order.
     */
    private HashMap<Integer, ScanStrategy> tasks;
    private boolean collectAll;
    private ScanService service;

    SensorCollectTask(Context context, HashMap<Integer, ScanStrategy> tasks, boolean collectAll, ScanService service){
        this.context = context;
        this.tasks = tasks;
        this.service = service;
        this.collectAll = collectAll;
    }

    /**
     * Each poll runs on the shared thread pool. Scheduling exceptions are swallowed so one sensor
     * cannot stop the others.
     */
    private void runSensor(ScanStrategy scanStrategy){
        try{
            Logger.debug(new Throwable(), "DCCDW", "");
            new SensorPollTask(scanStrategy).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            // scheduling failures are ignored
        }
    }

    /**
     * This method invokes the sensor poll tasks to start gathering information
     */
    @Override
    protected Void doInBackground(Object... objects) {
        // Without collectAll no sensor is started here, though onPostExecute still schedules
        // sensors with a poll interval.
        if(collectAll){//Collecting All push all triggers
            for (Map.Entry<Integer, ScanStrategy> task:tasks.entrySet()) {
                try {
                    ScanStrategy scanStrategy = task.getValue();
                    Logger.debug(new Throwable(), "DCCDW", "");
                    Logger.debug(new Throwable(), "DCCDW", "init: " + SensorType.fromId(scanStrategy.getType()).name());
                    // Periodic tasks start through begin with the service, and the rest through
                    // start.
                    if(scanStrategy instanceof PeriodicScanTask){
                        ((PeriodicScanTask)scanStrategy).begin(this.context, this.service);
                    }else {
                        scanStrategy.start(this.context);
                    }
                }catch (Exception e){
                    // A failing sensor is logged, and the loop carries on with the next one.
                    Logger.logException("DCCDW", "", e);
                }
            }
        }
        return null;
    }

    /**
     * When the process completas the jobs are run for all the collected triggers
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        // Identity goes first, networking second and the rest last, each in its own pass. The
        // passes only submit to the pool, so the polls may finish in any order.
        for (Map.Entry<Integer, ScanStrategy> task:tasks.entrySet()) { //Analytics
            try {
                ScanStrategy scanStrategy = task.getValue();
                if(scanStrategy.getType() == SensorType.ANALYTICS_IDENTITY.getId()){
                    runSensor(scanStrategy);
                }
            }catch (Exception e){
                Logger.logException("DCCDW", "", e);
            }
        }
        for (Map.Entry<Integer, ScanStrategy> task:tasks.entrySet()) { //Networking
            try {
                ScanStrategy scanStrategy = task.getValue();
                if(scanStrategy.getType() == SensorType.NETWORKING_SENSOR.getId()){
                    runSensor(scanStrategy);
                }
            }catch (Exception e){
                Logger.logException("DCCDW", "", e);
            }
        }
        for (Map.Entry<Integer, ScanStrategy> task:tasks.entrySet()) { //Rest
            try {
                ScanStrategy scanStrategy = task.getValue();
                // A poll interval of exactly 0 means one poll now, and only with collectAll. A
                // nonzero poll interval is scheduled through runScan either way.
                if(scanStrategy.getPollInterval() == 0f) {
                    if (this.collectAll) {
                        // Skips the two types already launched above, so they are not polled
                        // twice.
                        if(scanStrategy.getType() != SensorType.ANALYTICS_IDENTITY.getId() && scanStrategy.getType() != SensorType.NETWORKING_SENSOR.getId()){
                            Logger.debug(new Throwable(), "DCCDW", "collect " + SensorType.fromId(scanStrategy.getType()).name());
                            runSensor(scanStrategy);
                        }
                    }
                }else{
                    Logger.debug(new Throwable(), "DCCDW", "schedule " + SensorType.fromId(scanStrategy.getType()).name());
                    scanStrategy.runScan();
                }
            }catch (Exception e){
                Logger.logException("DCCDW", "", e);
            }
        }
    }

    /**
     * The work has been canceled
     */
    @Override
    protected void onCancelled() {
        Logger.debug(new Throwable(), "DCCDW", "");
    }
}
