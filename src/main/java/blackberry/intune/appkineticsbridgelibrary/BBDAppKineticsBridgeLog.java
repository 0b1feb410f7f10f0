package blackberry.intune.appkineticsbridgelibrary;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Static logging helpers that tag messages "APP", which keeps application messages apart from the
 * library's own tag. Each helper passes its own fixed level to GTLog.
 */
public final class BBDAppKineticsBridgeLog {

    private static final String APP_TAG = "APP";

    /**
     * Setting the log level to NONE means that no log statements from the android library will
     * be printed.
     */
    public static final int NONE = 5;

    /**
     * Setting the log level to WARNING means that all WARNING, ERROR and ALWAYS print statements
     * from the android library will be printed.
     */
    public static final int WARNING = 2;

    /**
     * Setting the log level to ALWAYS means that all ERROR and ALWAYS print statements
     * from the android library will be printed.
     */
    public static final int ALWAYS = 0;

    /**
     * Setting the log level to ERROR means that all ERROR, WARNING and ALWAYS print statements
     * from the android library will be printed.
     * <p/>
     */
    public static final int ERROR = 1;

    /**
     * Setting the log level to DETAIL means that all DETAIL, INFO, WARNING, ERROR and ALWAYS
     * print statements from the android library will be printed.
     * <p/>
     */
    public static final int DETAIL = 4;

    /**
     * Setting the log level to INFO means that all INFO, WARNING, ERROR and ALWAYS
     * print statements from the android library will be printed.
     * <p/>
     */
    public static final int INFO = 3;

    /**
     * To print detailed information from the library at run time. This will be printed only if
     * DETAIL has been set as the log level
     *
     * @param detailedMessage
     *            The message to print
     */
    public static void detail(String detailedMessage) {
        // This helper and the ones below pass GTLog levels directly; the public int constants
        // above are not passed here.
        GTLog.DBGPRINTF(16, APP_TAG, detailedMessage);
    }

    /**
     * To print general information from the library at run time. This will be printed only if
     * INFO has been set as the log level
     *
     * @param message
     *            The message to print
     */
    public static void info(String message) {
        GTLog.DBGPRINTF(14, APP_TAG, message);
    }

    /**
     * To print warning information from the library at run time. This will be printed only if
     * WARNING or INFO has been set as the log level
     *
     * @param warningMessage
     *            The message to print
     */
    public static void warning(String warningMessage) {
        GTLog.DBGPRINTF(13, APP_TAG, warningMessage);
    }

    /**
     * To print error information from the library at run time.
     *
     * @param errorMessage
     *            The message to print
     */
    public static void error(String errorMessage) {
        GTLog.DBGPRINTF(12, APP_TAG, errorMessage);
    }

    /**
     * To always print information from the library at run time.
     *
     * @param message
     *            The message to print
     */
    public static void always(String message) {
        GTLog.DBGPRINTF(11, APP_TAG, message);
    }

    /**
     * To never print information from the library at run time.
     *
     * @param none
     *            The message to print
     */
    public static void none(String none) {
        GTLog.DBGPRINTF(19, APP_TAG, none);
    }

    /**
     * Copy the current application logs over to the indicated file.
     *
     * @param fileName
     *            The file to copy the logs to
     */
    public static void copyLogs(final String fileName) {
        // This goes through the singleton's native dumpLogs, so it needs the native library loaded
        // by initialise.
        BBDAppKineticsBridgeLibrary.getInstance().dumpLogs(fileName);
    }

    /**
     * Uploads the current application logs.
     */
    public static void uploadLogs() {
        // This is native like copyLogs, so initialise must have loaded the library first.
        BBDAppKineticsBridgeLibrary.getInstance().uploadLogs();
    }
}
