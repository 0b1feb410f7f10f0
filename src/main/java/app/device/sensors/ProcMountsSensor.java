/*
 * Reads /proc/mounts on each collect. Only when the text differs from the last kept read does it
 * keep the lines, which report then sends as an array. collect and report share these fields under
 * the lock on this.
 */
package app.device.sensors;

import logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

class ProcMountsSensor extends ContextSensor {
    private static ProcMountsSensor instance = null;
    /**
     * Text of the last read that was kept; each collect compares against it.
     */
    private String lastMountsText = "";
    private String mountsText = "";
    private String [] mountNames = new String[0];
    /**
     * Reset to empty on every collect and filled only when the text changed, so report sends only
     * after a changed read. mountNames keeps the last changed lines.
     */
    private String [] mountsArray = new String[0];

    private ProcMountsSensor() {
       type = SensorType.PROC_DATA_SENSOR.getId();
    }

    static ProcMountsSensor getInstance() {
        if (instance == null) {
            instance = new ProcMountsSensor();
        }
        return instance;
    }

    @Override
    public void collect() {
        super.collect();
        Logger.log(new Throwable(), "DCPD", "");
        synchronized (this) {
            File mountsFile = new File("/proc/mounts");

            BufferedReader mountsBufferedReader = null;
            ArrayList<String> mounts = new ArrayList<>();
            mountsText = "";
            mountsArray = new String[0];
            String line;
            StringBuilder out = new StringBuilder();

            try {
                mountsBufferedReader = new BufferedReader(new FileReader(mountsFile));
                while ((line = mountsBufferedReader.readLine()) != null) {
                    mounts.add(line);
                    out.append(line + "\n");
                }
                mountsText = out.toString();
            } catch (IOException e) {
                Logger.logError("DCPD", "", e);
            }
            if (mountsBufferedReader != null) {
                try {
                    mountsBufferedReader.close();
                } catch (IOException e) {
                    Logger.logError("DCPD", "", e);
                }
            }

            // A second read with identical text leaves mountsArray empty, so that cycle reports
            // nothing.
            if ((mountsText.length() > 0) && (!mountsText.equals(lastMountsText))) {
                lastMountsText = mountsText;
                mountsArray = mounts.toArray(new String[mounts.size()]);
                mountNames = mountsArray;
            }
        }
    }

    @Override
    public void report() {
        Logger.log(new Throwable(), "DCPD", "");
        synchronized (this) {
            // Requires both a changed read in this cycle and a running sensor.
            if ((mountsArray.length > 0) && running) {
                analytics.reportArray(lastTime, "procMounts", mountNames);
                lastSent = lastTime;
            }
        }
    }

    @Override
    public SensorPollTask createTask() {
        return new ProcMountsTask(this);
    }

    private static class ProcMountsTask extends SensorPollTask {
        private ProcMountsTask(ScanStrategy sensor) {
            super(sensor);
        }
    }
}
