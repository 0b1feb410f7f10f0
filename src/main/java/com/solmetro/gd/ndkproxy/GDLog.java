/*
 * A thin wrapper over GTLog: levels pass through unchanged, the short forms log under the tag
 * "GD", and the throwable form appends the stack trace.
 */
package com.solmetro.gd.ndkproxy;

import android.util.Log;

import com.solmetro.gt.ndkproxy.util.GTLog;

/** GD log sink: the GTLog levels, plus a form that logs a throwable. */
public final class GDLog {

    private static final String TAG = "GD";

    private GDLog() {
    }

    public static void DBGPRINTF(int level, String msg) {
        GTLog.DBGPRINTF(level, TAG, msg);
    }

    public static void DBGPRINTF(int level, String tag, String msg) {
        GTLog.DBGPRINTF(level, tag, msg);
    }

    public static void DBGPRINTF(int level, String msg, Throwable tr) {
        // Log.getStackTraceString gives the trace as text, placed on a new line after msg.
        GTLog.DBGPRINTF(level, TAG, msg + "\n" + Log.getStackTraceString(tr));
    }
}
