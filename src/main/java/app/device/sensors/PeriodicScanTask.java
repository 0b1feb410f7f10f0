package app.device.sensors;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;

import security.scan.service.ScanService;

/**
 * Sensor driven by repeated runScan calls. It starts a new SensorPollTask at most once per
 * poll interval, after a first delay of pollStart seconds.
 */
abstract class PeriodicScanTask extends BaseScanComponent {
    protected SensorPollTask scanTask = null;
    protected ScanService serviceRef = null;
    protected long firstRunTime;
    protected float pollStart;
    protected float pollInterval;
    protected float lastPeriod;
    protected boolean scheduled = false;

    @Override
    public void collect() {
        super.collect();
        logging.Logger.debug(new Throwable(), "DCAPS", "");
    }

    public void setPollStart(float seconds) {
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        pollStart = seconds;
    }

    @Override
    public void stop(Context context) {
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        if (running) {
            if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(true);
            }
            // Clearing scheduled makes the next runScan recompute the first due time.
            scheduled = false;
        }
        super.stop(context);
    }

    public abstract SensorPollTask createTask();

    /**
     * The first due time is fixed once, on the first call after serviceRef is set. Example:
     * pollStart 30 at now 1,000,000 ms gives firstRunTime 1,030,000. Before serviceRef is set,
     * firstRunTime stays 0, so the time check passes at once.
     */
    public void runScan(){
        logging.Logger.debug(new Throwable(), "DCAPS", " "+SensorType.fromId(getType()).name());
        if (!scheduled) {
            if(serviceRef != null) {
                long pollStartMs = (long) (getPollStart() * 1000);
                long pollIntervalMs = (long) (getPollInterval() * 1000);
                long now = Calendar.getInstance().getTimeInMillis();
                firstRunTime = now + pollStartMs;

                logging.Logger.debug(new Throwable(), "DCAPS", " " + SensorType.fromId(getType()).name() + " : " + firstRunTime + " : " + pollStartMs + " : " + pollIntervalMs);
                scheduled = true;
            }
        }

        long now = Calendar.getInstance().getTimeInMillis();
        // A zero poll interval disables task launches entirely.
        if(pollInterval == 0.0){
            return;
        }
        if(now < firstRunTime){
            return;
        }
        // Number of whole poll intervals elapsed since the first scheduled run
        float period = (float)Math.floor(Math.abs((now - firstRunTime)/(pollInterval * 1000)));
        logging.Logger.debug(new Throwable(), "DCAPS"," "+lastPeriod+":"+period+":"+((lastPeriod >= 0.0F && lastPeriod == period)));
        // A task starts only when the period index changes. Example: pollInterval 60 and
        // 150,000 ms past firstRunTime gives index 2, which holds until 180,000 ms. A lastPeriod
        // of -1 lets the first period through.
        if(lastPeriod >= 0.0F && lastPeriod == period){
            return;
        }

        // A running task is never overlapped. lastPeriod is left unchanged, so the same period is
        // retried on a later call.
        if(scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }
        // An AsyncTask can execute only once, so a finished task is replaced before launching
        // again.
        if(scanTask == null || (scanTask != null && scanTask.getStatus() == AsyncTask.Status.FINISHED)){
            scanTask = createTask();
        }
        if(scanTask != null){
            try{
                logging.Logger.debug(new Throwable(), "DCAPS", "");
                scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Recorded only after a successful launch, so a launch that throws is retried in
                // the same period.
                lastPeriod = period;
            }catch (Exception ex){
                // A task the pool refused keeps its running status, so it is dropped and a new
                // one is made on the next call.
                logging.Logger.logError("DCAPS", "", ex);
                scanTask = null;
            }
        }

    }

    public void start(Context ctx) throws Exception {
        super.start(ctx);
        logging.Logger.debug(new Throwable(), "DCAPS", "");
    }


    public float getPollInterval() {
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        return pollInterval;
    }

    public void setPollInterval(float v) {
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        pollInterval = v;
    }

    /**
     * Resets scheduling state so the first due period can launch. A null service keeps any earlier
     * serviceRef.
     */
    void begin(Context ctx, ScanService service) throws Exception{
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        start(ctx);
        firstRunTime = 0;
        lastPeriod = -1;
        if(service != null) {
            serviceRef = service;
        }
    }

    public float getPollStart() {
        logging.Logger.debug(new Throwable(), "DCAPS", "");
        return pollStart;
    }



}
