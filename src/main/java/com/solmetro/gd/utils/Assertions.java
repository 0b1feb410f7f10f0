/*
 * Logs a new Throwable, so the log shows the caller's stack, then returns without throwing.
 */
package com.solmetro.gd.utils;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Reports a broken assumption of the SDK.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void fail() {
        GDLog.DBGPRINTF(12, "Assertions.fail()\n", new Throwable());
    }
}
