/*
 * Runs the getprop command on each collect and parses each "[name]: [value]" line into a two-entry
 * map keyed by property name. report sends all of those maps together. The parsed set is kept only
 * when the raw output differs from the last non-empty output, so unchanged properties are not sent
 * again. report empties the map after sending, and both methods share this state under the lock on
 * this.
 */
package app.device.sensors;

import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

 class SystemPropertiesSensor extends PeriodicScanTask {
    private static SystemPropertiesSensor instance = null;
    /**
     * The non-comment lines of the last kept run, joined without separators, compared on each
     * collect.
     */
    private String lastOutput = "";
    private String output = "";
    /**
     * Keyed by trimmed property name, so a repeated name keeps only its last line.
     */
    private HashMap<String, HashMap<String, String>> mapOfPropertiesAndValues = new HashMap<>();

    private SystemPropertiesSensor() {
       type = SensorType.SYSTEM_PROPERTIES_SENSOR.getId();
    }

    static SystemPropertiesSensor getInstance() {
        if (instance == null) {
            instance = new SystemPropertiesSensor();
        }
        return instance;
    }

    @Override
    public void collect() {
        super.collect();
        Logger.log(new Throwable(), "DCSP", "");
        StringBuilder out = new StringBuilder();
        synchronized (this) {
            mapOfPropertiesAndValues = new HashMap<>();

            BufferedReader procBufferedReader = null;
            Process p = null;
            String line;
            output = "";
            try {
                // Error output is merged into standard output, so its lines are parsed like
                // property lines.
                p = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
                procBufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((line = procBufferedReader.readLine()) != null) {
                    // Empty lines and lines starting with '#' are skipped and do not count toward
                    // output.
                    if (!line.equals("") && line.charAt(0) != '#') {
                        out.append(line);
                        // "[ro.build.type]: [user]" becomes "ro.build.type: user", giving name
                        // "ro.build.type" and value "user". Only the first colon splits, so
                        // "[a]: [b:c]" gives value "b:c".
                        String[] propertyNameAndValue = line.replaceAll("\\[|\\]", "").split(":", 2);
                        // A line with no colon after the brackets are removed still counts toward
                        // output but adds no map entry.
                        if (propertyNameAndValue.length > 1) {
                            HashMap<String, String> propertyNameAndValueMap = new HashMap<>();
                            propertyNameAndValueMap.put("systemPropertyName", propertyNameAndValue[0].trim());
                            propertyNameAndValueMap.put("systemPropertyValue", propertyNameAndValue[1].trim());
                            mapOfPropertiesAndValues.put(propertyNameAndValue[0].trim(), propertyNameAndValueMap);
                        }
                    }
                }
            } catch (IOException e) {
                Logger.logError("DCSP", "", e);
            }
            if (procBufferedReader != null) {
                try {
                    procBufferedReader.close();
                } catch (IOException e) {
                    Logger.logError("DCSP", "", e);
                }
            }
            if (p != null) {
                p.destroy();
            }

            output += out.toString();
            // When the output matches the last kept run, or is empty because the command failed,
            // the map is emptied so this cycle reports nothing.
            if ((output.length() > 0) && (!output.equals(lastOutput))) {
                lastOutput = output;
            } else {
                mapOfPropertiesAndValues = new HashMap<>();
            }
        }
    }

    @Override
    public void report() {
        Logger.log(new Throwable(), "DCSP", "");
        synchronized (this) {
            if ((!mapOfPropertiesAndValues.isEmpty()) && running) {
                analytics.reportArray(lastTime, "systemProperties", mapOfPropertiesAndValues.values().toArray());
                // A fresh map after sending means each parsed set is reported once.
                mapOfPropertiesAndValues = new HashMap<>();
                lastSent = lastTime;
            }
        }
    }

    @Override
    public SensorPollTask createTask() {
        return new SystemPropertiesTask(this);
    }

    private static class SystemPropertiesTask extends SensorPollTask {
        private SystemPropertiesTask(ScanStrategy sensor) {
            super(sensor);
        }
    }
}
