/*
 * Runs logcat twice per collect. The first run covers the radio, events and main buffers and the
 * second the system.crash buffer, each dumping and exiting. After a first successful collect, both
 * runs add -T with the last seen timestamp so the dump starts from that time. Separator lines,
 * lines shorter than 18 characters and lines matched by isFiltered are dropped. The rest become
 * radioLogs and systemLogs, which report records while running.
 */
package app.device.sensors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import logging.Logger;

class LogCollector extends PeriodicScanTask {

    private static LogCollector instance;
    /**
     * "*:V" selects every tag at verbose level, and "-d" dumps the buffer and exits instead of
     * following it.
     */
    private static final String[] LOGCAT_ARGS = {"logcat", "-v", "threadtime", "*:V", "-b", "radio,events,main", "-d"};
    /**
     * The trailing empty element is overwritten with lastLogTime before each run. This shared
     * array is written only inside collect's lock.
     */
    private static final String[] LOGCAT_ARGS_WITH_TIME = {"logcat", "-v", "threadtime", "*:V", "-b", "radio,events,main", "-d", "-T", ""};
    /**
     * CRASH_ARGS_WITH_TIME is also a shared array whose last element is overwritten inside
     * collect's lock.
     */
    private static final String[] CRASH_ARGS = {"logcat","-v","threadtime","*:V","-b","system.crash","-d"};
    private static final String[] CRASH_ARGS_WITH_TIME = {"logcat","-v","threadtime","*:V","-b","system.crash","-d", "-T", ""};
    /**
     * Holds the kept lines of the first logcat run. systemLogs holds those of the system.crash
     * run.
     */
    private String[] radioLogs;
    private String[] systemLogs;
    /**
     * Empty until a collect reads a line with a parsable timestamp. The threadtime prefix "MM-dd
     * HH:mm:ss.SSS" is exactly 18 characters long.
     */
    private String lastLogTime;

    private LogCollector() {
        type = SensorType.LOGS_SENSOR.getId();
        radioLogs = new String[]{};
        systemLogs = new String[]{};
        lastLogTime = "";
    }

    static LogCollector getInstance() {
        if (instance == null) {
            instance = new LogCollector();
        }
        return instance;
    }

    @Override
    public void collect() {
        super.collect();
        Logger.debug(new Throwable(), "DCLS","");
        synchronized (this) {
            String line;
            ArrayList<String> logList = new ArrayList<>();
            ArrayList<String> crashLogList = new ArrayList<>();
            // Both arrays are cleared up front, so a failed run leaves them empty and report then
            // sends nothing.
            radioLogs = new String[]{};
            systemLogs = new String[]{};
            String[] args;
            BufferedReader log;
            String newLastLogTime = "";
            int radioLines = 0;
            int systemLines = 0;
            try {
                if(lastLogTime.length()==0) {
                    args = LOGCAT_ARGS;
                }else{
                    args = LOGCAT_ARGS_WITH_TIME;
                    args[LOGCAT_ARGS_WITH_TIME.length - 1] = lastLogTime;
                }

                // The output is read until the stream ends. The process exit status is never
                // checked.
                Process process = Runtime.getRuntime().exec(args);

                log = new BufferedReader(new
                        InputStreamReader(process.getInputStream()));

                while ((line = log.readLine()) != null) {
                    // Skips logcat's buffer headers, such as "--------- beginning of main".
                    if (line.indexOf("----") == 0) {
                        continue;
                    }
                    if (line.length() < 18) {
                        continue;
                    }
                    // Overwritten on every line, so it ends up as the last line's timestamp. A
                    // line whose prefix does not parse resets it to "".
                    newLastLogTime = line.substring(0, 18);
                    newLastLogTime = normalizeTimestamp(newLastLogTime);

                    // The count includes lines dropped by isFiltered. It only shows that logcat
                    // returned something.
                    radioLines++;
                    if(isFiltered(line)){
                        continue;
                    }
                    logList.add(line);
                }
                log.close();

                if(lastLogTime.length()==0) {
                    args = CRASH_ARGS;
                }else{
                    args = CRASH_ARGS_WITH_TIME;
                    args[CRASH_ARGS_WITH_TIME.length-1] = lastLogTime;
                }


                Process crashProcess = Runtime.getRuntime().exec(args);

                log = new BufferedReader(new
                        InputStreamReader(crashProcess.getInputStream()));

                while ((line = log.readLine()) != null) {
                    if (line.indexOf("----") == 0) {
                        continue;
                    }
                    if (line.length() < 18) {
                        continue;
                    }
                    // A crash-buffer timestamp is used only when the first run produced none, and
                    // then only from the first usable crash line.
                    if(newLastLogTime.length()==0) {
                        newLastLogTime = line.substring(0, 18);
                        newLastLogTime = normalizeTimestamp(newLastLogTime);
                    }
                    systemLines++;
                    if(isFiltered(line)){
                        continue;
                    }
                    crashLogList.add(line);
                }

                // When nothing was read, the old timestamp is kept so the next run starts from the
                // same point.
                if((radioLines>0 || systemLines>0) && !newLastLogTime.isEmpty()){
                    lastLogTime = newLastLogTime;
                }
            } catch (IOException e) {
                Logger.error("DCLS", "", e);
                return;
            }
            try {
                // Closes the reader for the crash run. The first reader was closed earlier.
                log.close();
            } catch (IOException e) {
                Logger.error("DCLS", "", e);
                return;
            }
            radioLogs = logList.toArray(new String[logList.size()]);
            systemLogs = crashLogList.toArray(new String[crashLogList.size()]);
        }
    }

    @Override
    public void report(){
        Logger.debug(new Throwable(), "DCLS","");
        synchronized (LogCollector.this) {
            if (radioLogs != null && radioLogs.length > 0 && running) {
                BaseScanComponent.analytics.record(lastTime, "logs", radioLogs);
                lastSent = lastTime;
            }
            // Each buffer is recorded separately. The arrays are not cleared here, so a second
            // report before the next collect resends them.
            if (systemLogs != null && systemLogs.length > 0 && running) {
                BaseScanComponent.analytics.record(lastTime, "systemLogs", systemLogs);
                lastSent = lastTime;
            }
        }
    }





    @Override
    public SensorPollTask createTask() {
        return new LogProvider(this);
    }

    public String normalizeTimestamp(String value){
        // Parsing only validates the input. The value is returned unchanged, or "" if the prefix
        // cannot be parsed. Hours use kk (1-24), and the formatter is lenient by default.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd kk:mm:ss.SSS", Locale.getDefault());
        try {
            simpleDateFormat.parse(value);
            return value;
        } catch (ParseException pe) {
            return "";
        }
    }

    public boolean isFiltered(String line){
        // A substring match anywhere in the line, message text included. Filtered lines still
        // count toward the line totals in collect.
        return line.contains("GD      : ") || line.contains("[M]");
    }

    /**
     * Only binds this collector to the base poll task and adds no behaviour.
     */
    private static class LogProvider extends SensorPollTask {

        private LogProvider(ScanStrategy scanner) {
            super(scanner);
        }

    }


}
