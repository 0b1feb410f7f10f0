package app.device.sensors;

import android.content.Context;

/**
 * Contract for one sensor: start and stop bracket its life, markTime stamps a sample, and report
 * records it.
 */
interface ScanStrategy {
    int getType();
    void markTime();
    void stop(Context context);
    void start(Context context) throws Exception;
    void setPollStart(float pollStart);
    void runScan();
    float getPollInterval();
    void setPollInterval(float v);
    void report();
}
