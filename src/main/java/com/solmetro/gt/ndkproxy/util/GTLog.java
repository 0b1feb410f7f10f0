/*
 * Maps the library's numeric log levels to android.util.Log priorities and prints through
 * Log.println, under a caller-given tag or the default tag.
 */
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

/**
 * Library log sink, written through android.util.Log. Levels: 11 always, 12 error, 13 warning,
 * 14 info, 16 detail; 19 (none) is never printed.
 */
public final class GTLog {

    private static final String TAG = "GT";

    private GTLog() {
    }

    public static void DBGPRINTF(int level, String msg) {
        DBGPRINTF(level, TAG, msg);
    }

    public static void DBGPRINTF(int level, String tag, String msg) {
        int priority = priorityOf(level);
        // Priority 0 marks a suppressed level, and nothing is printed for it.
        if (priority != 0) {
            // String.valueOf turns a null message into "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    /** The android.util.Log priority for a library level, or 0 when the level is not printed. */
    static int priorityOf(int level) {
        switch (level) {
            case 11:
            case 14:
                return Log.INFO;
            case 12:
                return Log.ERROR;
            case 13:
                return Log.WARN;
            case 19:
                return 0;
            // Every unlisted level, such as 16 or 15, prints as DEBUG.
            default:
                return Log.DEBUG;
        }
    }
}
