package com.garrobex.intune.bridge.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Crash logger
 */
public class CrashLogger {
    private static final String TAG = "g";

    private static final String CRASH_FILE_PREFIX = "exception_";
    private static final int MAX_LOG_FILES = 4;

    /**
     * The default filter passes every line of a crash log.
     */
    private static LineFilter lineFilter = new LineFilter() {
        @Override
        public boolean accept(String line) {
            return true;
        }
    };

    private static String createLogFileName() {
        // Locale.US keeps the digits ASCII, and the fixed-width timestamp makes name order match
        // time order, which listLogFiles relies on. Two crashes in the same second produce the
        // same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        return String.format("%s%s.log", CRASH_FILE_PREFIX, timeStamp);
    }

    private static void deleteOldLogs(File logDir) {
        // Maintain 5 log files: The newly created file, plus 4 older ones.
        List<File> files = listLogFiles(logDir, CRASH_FILE_PREFIX);
        // Files are sorted oldest first, so the first size-4 are deleted. For example, 6 files
        // means 2 deleted and the 4 newest kept; 4 or fewer means none are deleted.
        for (int i = 0, deleteCount = Math.max(files.size() - MAX_LOG_FILES, 0); i < deleteCount; ++i) {
            //noinspection ResultOfMethodCallIgnored
            files.get(i).delete();
        }
    }

    /**
     * Dumps the exception logs of the last 30 minutes and deletes all exception logs
     *
     * @param context the context whose files directory holds the logs
     */
    public static void dumpExceptionLogs(Context context) {
        final long now = System.currentTimeMillis();
        final File logDir = getLogDir(context);
        if (logDir == null) {
            return;
        }

        boolean foundFile = false;
        try {
            List<File> files = listLogFiles(logDir, CRASH_FILE_PREFIX);
            for (File file : files) {
                long fileTimestamp = file.lastModified();
                // toMinutes truncates, so a file 30 min 59 s old counts as 30 and is still dumped.
                long minutesOld = TimeUnit.MILLISECONDS.toMinutes(now - fileTimestamp);
                // Every file is deleted after this check, whether dumped or not. Only files at
                // most 30 minutes old reach the log.
                if (minutesOld <= 30) {
                    dumpLogFile(file, lineFilter);
                    foundFile = true;
                }
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            if (!foundFile) {
                LogHelper.logDetail(TAG, "dumpExceptionLogsToLogger: no exception files");
            }
        } catch (Exception e) {
            LogHelper.logExceptionWithTag(TAG, "dumpExceptionLogsToLogger", e);
        }
    }

    /**
     * Dump contents of a log file
     *
     * @param file the file to dump
     * @param lineFilter decides which lines are logged
     */
    private static void dumpLogFile(File file, LineFilter lineFilter) {
        // The END marker is logged in finally, so it follows the dump even when reading fails.
        String filenameAndDateRange = String.format("%s %s", file.getName(), "END");
        LogHelper.logDetail(TAG, String.format("Crash log from previous run: %s %s", file.getName(), "BEGIN"));

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            int yieldCount = 0;

            while ((line = reader.readLine()) != null) {
                if (lineFilter.accept(line)) {
                    LogHelper.logDetail(TAG, line);
                    // Sleeps 100 ms once per 202 accepted lines. The count reads 201 on the 202nd
                    // line, then restarts at 0.
                    if (yieldCount++ > 200) {
                        yieldCount = 0;
                        // We don't want to overwhelm logging system if a huge file is written.
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.logExceptionWithTag(TAG, file.getPath(), e);
        } finally {
            LogHelper.logDetail(TAG, filenameAndDateRange);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Dumps contents of traces.txt file to the log
     *
     * @param context the context
     */
    public static void dumpTracesFile(Context context) {

        final File traceFile = new File("/data/anr/traces.txt");
        final long now = System.currentTimeMillis();
        try {
            if (traceFile.exists()) {
                long fileTimestamp = traceFile.lastModified();
                long minutesOld = TimeUnit.MILLISECONDS.toMinutes(now - fileTimestamp);
                // The dump happens only if the file changed within the last 120 minutes. Within
                // it, only blocks whose header time is after now minus 240 minutes are kept.
                if (minutesOld <= 120) {
                    // only dump the traces of the last 4 hours
                    long startTimestamp = now - TimeUnit.MINUTES.toMillis(240);
                    dumpLogFile(traceFile, new RecentLineFilter(startTimestamp));
                } else {
                    LogHelper.logDetail(TAG, String.format("%s is stale, suppressing the dump.", traceFile.getName()));
                }
            } else {
                LogHelper.logDetail(TAG, "dumpTracesFileToLogger: traces file not found");
            }
        } catch (Exception e) {
            LogHelper.logExceptionWithTag(TAG, "dumpTracesFileToLogger", e);
        }
    }


    public static void dumpUncaughtException(Context context, Throwable t) {
        LogHelper.logExceptionWithTag(TAG, ": dumpUncaughtException: ", t);

        // If the directory cannot be created, no file is written. The exception has already been
        // logged above.
        final File logDir = getLogDir(context);
        if (logDir == null) {
            return;
        }

        // Remove old crash logs before writing a new one.
        deleteOldLogs(logDir);

        // Old logs were pruned just before this, so at most 4 earlier files plus this one remain.
        final File logFile = new File(logDir, createLogFileName());
        LogHelper.logDetail(TAG, "dumpUncaughtException: writing exception stack trace to " + logFile.getAbsolutePath());

        FileOutputStream outputStream = null;
        try {
            String stackTrace = Log.getStackTraceString(t);
            // An empty stack trace produces no file. FileOutputStream creates or truncates the
            // file whatever createNewFile returns.
            if (stackTrace.length() > 0) {
                logFile.createNewFile();
                outputStream = new FileOutputStream(logFile);
                byte[] stackBytes = stackTrace.getBytes(StandardCharsets.UTF_8);
                outputStream.write(stackBytes);
                outputStream.flush();
            }
        } catch (IOException e) {
            LogHelper.logExceptionOf(context, "Unable to write to file " + logFile.getPath(), e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    private static List<File> listLogFiles(File logDir, String filePrefix) {
        // Ensure that the files are returned in an order and not an arbitrary one from the fs
        final File[] logFiles = logDir.listFiles(new PrefixFileFilter(filePrefix));
        // listFiles returns null when the directory cannot be read, which yields an empty list
        // here.
        if (logFiles != null) {
            // Arrays.asList is fixed-size but still allows this in-place sort.
            List<File> files = Arrays.asList(logFiles);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    return file.getName().compareTo(file2.getName());
                }
            });
            return files;
        }
        return Collections.emptyList();
    }

    private static File getLogDir(Context context) {
        final File logDir = new File(context.getFilesDir(), "stacktraces");
        // mkdir creates only the last directory level. A null return tells callers to skip both
        // writing and dumping.
        if (!logDir.exists()) {
            if (!logDir.mkdir()) {
                LogHelper.logDetail(TAG, "getLogDir: Failed to create directory " + logDir.getPath());
                return null;
            }
        }
        return logDir;
    }

    public static void install(final Context context) {
        // The previous run's files are dumped before the new handler is installed.
        dumpTracesFile(context);
        dumpExceptionLogs(context);

        // Set up the global handler for uncaught exceptions.

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is restored first, so a throw inside this one does not re-enter it.
        // It waits 4000 ms for logging, ignores any failure, then passes the crash on to the
        // previous handler.
        final Thread.UncaughtExceptionHandler crashLoggingHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // First, unregister the crash logging exception handler.
                Thread.setDefaultUncaughtExceptionHandler(defaultHandler);

                // Now dump the crash log to a text file and give the logging a few seconds to finish.
                try {
                    CrashLogger.dumpUncaughtException(context, e);
                    Thread.sleep(4000);
                } catch (Throwable ignored) {
                    // ignore log failure
                }

                // Then call the previous exception handler.
                defaultHandler.uncaughtException(t, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashLoggingHandler);
    }

    private static class PrefixFileFilter implements FileFilter {
        private final String prefix;

        PrefixFileFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File file) {
            return file.getName().startsWith(prefix);
        }
    }

    private static class RecentLineFilter implements LineFilter {
        private final long startTime;
        private final DateFormat dateFormat;

        /**
         * Lines after a header inherit the header's decision. Lines before the first header are
         * rejected.
         */
        boolean inBlock;    // a flag to carry over filtered/not state from header lines to following spans.
        boolean endSeen;

        RecentLineFilter(long startTime) {
            this.startTime = startTime;
            inBlock = false;
            endSeen = false;
            // Each filter owns its own SimpleDateFormat, which is not thread-safe.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }

        @Override
        public boolean accept(String line) {
            // After a "----- end" line has been accepted, the next line starts outside any block.
            if (endSeen) {
                // last line was the closing tag. Reset state.
                inBlock = false;
                endSeen = false;
            }

            if (!line.startsWith("----- ")) {       // this is a format specific to traces.txt
                // just return the state; we rely on what happened before to trust if it's filtered.
                return inBlock;
            }

            if (line.startsWith("----- end ")) {
                // need to carry over the inclusion criteria to this final line as well.
                endSeen = true;
                // inBlock continues to be true
            } else {
                try {
                    String timestamp = extractTimestamp(line);
                    long timeMs = parseTimestamp(timestamp);
                    // The comparison is strict, so a header stamped exactly at startTime is
                    // excluded.
                    inBlock = timeMs > startTime;
                } catch (Exception e) {
                    // If anything throws, the line is not in the expected format. Just returning yes.
                    inBlock = true;
                }
            }
            return inBlock;
        }

        // checked exception on unparsable timestamps
        /*package*/ long parseTimestamp(String timestamp) throws ParseException {
            return dateFormat.parse(timestamp).getTime();
        }

        // string indexing exceptions on unexpected lines
        /*package*/ String extractTimestamp(String line) {
            // Example line:
            // ----- pid 354 at 2017-09-18 16:27:07 -----
            String datePlusTime = line.substring(line.indexOf(' ') + 1);     // remove the first token
            datePlusTime = datePlusTime.substring(datePlusTime.indexOf(' ')+1); // remove the second token
            datePlusTime = datePlusTime.substring(datePlusTime.indexOf(' ')+1); // remove the third token
            datePlusTime = datePlusTime.substring(datePlusTime.indexOf(' ')+1); // remove the fourth token
            // The steps above strip four tokens ("-----", "pid", the pid, "at"). Cutting at "
            // ----" then leaves the "yyyy-MM-dd HH:mm:ss" text parseTimestamp expects. A line
            // without " ----" throws here, and accept then keeps the block.
            datePlusTime = datePlusTime.substring(0, datePlusTime.indexOf(" ----"));
            return datePlusTime;
        }
    }

    /**
     * Applied to each line before it is logged; true keeps the line.
     */
    private interface LineFilter {
        boolean accept(String line);
    }
}
