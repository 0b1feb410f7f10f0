package com.garrobex.intune.bridge.utils;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import java.util.regex.Pattern;

/** Handle logging of messages and exceptions */
public class LogHelper {

    private static final int LEVEL_ALWAYS = 0;
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_DETAIL = 4;
    private static final int LEVEL_NONE = 5;

    private static final Pattern lineBreakPattern = Pattern.compile("[\r\n]");

    /**
     * Logs msg, then the throwable, both at detail level. The tag is the simple name of the
     * object's class, or of its nearest named enclosing class.
     */
    public static void logExceptionOf(Object object, String msg, Throwable tr) {
        logDetail(LogHelper.getClassName(object.getClass()), msg);
        logThrowable(LEVEL_DETAIL, LogHelper.getClassName(object.getClass()), tr);
    }

    public static void logDetail(String tag, String msg) {
        logAtLevel(LEVEL_DETAIL, tag, msg);
    }

    public static void logExceptionWithTag(String tag, String msg, Throwable tr) {
        logDetail(tag, msg);
        logThrowable(LEVEL_DETAIL, tag, tr);
    }

    /**
     * Handle logging of exception
     *
     * @param level the log level
     * @param tag the log tag
     * @param tr the throwable
     */
    private static void logThrowable(int level, String tag, Throwable tr) {
        // Logs the throwable and its frames, then one level of cause. Causes nested deeper than
        // that are not logged.
        final String message = tr.toString();
        logAtLevel(level, tag, message);
        for (StackTraceElement stackTraceElement : tr.getStackTrace()) {
            logAtLevel(level, tag, " " + stackTraceElement);
        }
        Throwable cause = tr.getCause();
        if (cause != null) {
            logAtLevel(level, tag, " caused by: " + cause.toString());
            for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
                logAtLevel(level, tag, " " + stackTraceElement);
            }
        }
    }

    /**
     * Performs the actual logging
     *
     * @param logLevel the log level
     * @param tag the log tag
     * @param msg the message
     */
    private static void logAtLevel(int logLevel, String tag, String msg) {
        // Tag and message are joined with no separator. A level outside 0..5 logs nothing.
        switch (logLevel) {
            case LEVEL_ALWAYS:
                BBDAppKineticsBridgeLog.always(tag+msg);
                break;
            case LEVEL_ERROR:
                BBDAppKineticsBridgeLog.error(tag+msg);
                break;
            case LEVEL_WARNING:
                BBDAppKineticsBridgeLog.warning(tag+msg);
                break;
            case LEVEL_INFO:
                BBDAppKineticsBridgeLog.info(tag+msg);
                break;
            case LEVEL_DETAIL:
                BBDAppKineticsBridgeLog.detail(tag+msg);
                break;
            case LEVEL_NONE:
                BBDAppKineticsBridgeLog.none(tag+msg);
                break;
        }
    }

    /**
     * Gets the name of the {@code clazz}
     *
     * @param clazz the class to get the name of
     * @return The simple name of the class or of its nearest named enclosing class,
     *         or an empty string if there is none.
     */
    private static String getClassName(Class clazz) {
        String className = "";
        // Anonymous classes have an empty simple name, so the loop walks outward. For example, an
        // anonymous handler inside CrashLogger yields "CrashLogger", and "" is returned when no
        // class has a name.
        while (clazz != null) {
            final String simpleName = clazz.getSimpleName();
            if (simpleName != null && simpleName.length() != 0) {
                className = simpleName;
                break;
            }
            clazz = clazz.getEnclosingClass();
        }
        return className;
    }
}
