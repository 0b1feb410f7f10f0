package app.device.sensors;

import android.content.Context;

/**
 * Contract for one sensor: start and stop bracket its life, collect takes a sample, and report
 * records it.
 */
interface ScanStrategy {
    int getType();
    void collect();
    void stop(Context context);
    void start(Context context) throws Exception;
    void setPollStart(float pollStart);
    void runScan();
    float getPollInterval();
    void setPollInterval(float v);
    void report();
}
