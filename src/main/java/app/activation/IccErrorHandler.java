/*
 * Logs a caught I/CC failure, with the throwable's text, under a fixed tag and returns.
 */
package app.activation;

import com.solmetro.gt.ndkproxy.util.GTLog;

/** Reports an I/CC failure to the log; the caller goes on. */
public final class IccErrorHandler {

    private static final String TAG = "IccErrorHandler";

    /**
     * Static use only.
     */
    private IccErrorHandler() {
    }

    public static void handle(Throwable e) {
        GTLog.DBGPRINTF(12, TAG, "I/CC error: " + e + "\n");
    }
}
