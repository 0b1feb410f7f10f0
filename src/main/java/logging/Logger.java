/*
 * Static wrappers over android.util.Log at five levels, plus variants that pass a throwable on to
 * the log call. The methods that take a site put the name of the method at the site's top frame in
 * front of the message. A caller therefore passes a Throwable created in its own method.
 */
package logging;

import android.util.Log;

/**
 * Data-collection logger, written through android.util.Log. The Throwable that leads a call marks
 * its call site: the message is prefixed with the calling method's name.
 */
public final class Logger {

    private Logger() {
    }

    public static void trace(Throwable site, String tag, String msg) {
        Log.v(tag, at(site, msg));
    }

    public static void debug(Throwable site, String tag, String msg) {
        Log.d(tag, at(site, msg));
    }

    public static void log(Throwable site, String tag, String msg) {
        Log.i(tag, at(site, msg));
    }

    public static void warn(Throwable site, String tag, String msg) {
        Log.w(tag, at(site, msg));
    }

    public static void error(Throwable site, String tag, String msg) {
        Log.e(tag, at(site, msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logError(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Exception e) {
        Log.w(tag, msg, e);
    }

    private static String at(Throwable site, String msg) {
        StackTraceElement[] frames = site == null ? null : site.getStackTrace();
        // A null site, or one whose stack trace is empty, leaves the message unchanged. Otherwise
        // frame 0, where the Throwable was created, gives text such as "onCreate: msg".
        return frames == null || frames.length == 0 ? msg : frames[0].getMethodName() + ": " + msg;
    }
}
