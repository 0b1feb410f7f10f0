/*
 * Loads one native library for the GT layer and initialises its crypto, once per process.
 * initialize tries the libraries in a fixed order, keeps the first that loads, then calls
 * initGTCrypto with retries; only success sets the initialized flag, and failure throws. Disk
 * reads are allowed on the thread while loading, and the previous policy is restored on both the
 * success and the failure exit. loadIccNDKLibrary is a separate path that loads only the ICC
 * library and can start its dispatcher and logger, guarded by its own loaded flag.
 */
package com.solmetro.gt.ndkproxy;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.device.compat.StrictModeManager;

public final class GTInit {

    /**
     * Only reported in the log.
     */
    private final static int FEATURE_VERSION = 3;

    private static final String TAG = "GTInit";
    /**
     * Set only after initGTCrypto succeeds; the synchronized initialize reads and writes it, so
     * concurrent callers load the libraries once.
     */
    private static boolean _isInitialized = false;
    private static boolean _ndkLibraryIsLoaded = false;
    private static boolean _isIccServerEnabled = true;

    /**
     * This class only stores the object, and setNativeLock replaces it.
     */
    public static Object nativeLock = new Object();
    private static native void initGTCrypto();

    private static native void startEventDispatcher();
    private static native void startSimpleLogger();


    public static synchronized boolean initialize() {
        if (_isInitialized)
            return _isInitialized;

        GTLog.DBGPRINTF(16, TAG, "GTInit.initialize, ver: " + FEATURE_VERSION + "\n");

        StrictModeManager.getInstance().allowDiskReads();

        // Libraries are tried in order: test, standard, wear, then gtgfendk. Each later attempt
        // runs only if every earlier one failed, and load errors are swallowed.
        boolean gtproxyLoaded = false;
        try {
            System.loadLibrary("gdndk_test");
            GTLog.DBGPRINTF(16, "Loaded test version of gdndk library\n");
            gtproxyLoaded = true;
        } catch (Throwable ex) {
        }

        if (!gtproxyLoaded) {
            try {
                System.loadLibrary("gdndk");
                GTLog.DBGPRINTF(16, "Loaded gdndk library\n");
                gtproxyLoaded = true;
            } catch (Throwable ex) {
            }
        }

        if (!gtproxyLoaded) {
            try {
                System.loadLibrary("gdwearndk");
                GTLog.DBGPRINTF(16, "Loaded gdwearndk library\n");
                try {
                    // Only the wear library path starts the dispatcher and logger here, and errors
                    // from them do not undo the successful load.
                    startEventDispatcher();
                    startSimpleLogger();
                } catch (Throwable t) {
                }
                gtproxyLoaded = true;
            } catch (Throwable ex) {
            }
        }

        if (!gtproxyLoaded) {
            try {
                System.loadLibrary("gtgfendk");
                GTLog.DBGPRINTF(16, "Loaded gtgfendk library\n");
                gtproxyLoaded = true;
            } catch (Throwable t) {
            }
        }

         GTLog.DBGPRINTF(16, " GTInit Has loaded library" + gtproxyLoaded + "\n");

        // Runs even when no library loaded; initGTCrypto then keeps failing to link, and the
        // retries end in the exception below.
        if (!tryAndInit()) {
            StrictModeManager.getInstance().restoreThreadPolicy();
            throw new RuntimeException("GT init failed");
        }

        _isInitialized = true;
        GTLog.DBGPRINTF(16, "basic initialization complete\n");

        StrictModeManager.getInstance().restoreThreadPolicy();

        return _isInitialized;
    }

    public static boolean isInitialized() {
        return _isInitialized;
    }

    public static void setNativeLock(Object lock) {
        nativeLock = lock;
    }

    public static void setIccServerEnabled(boolean enabled) {
        _isIccServerEnabled = enabled;
    }

    public static boolean isIccServerEnabled() {
        return _isIccServerEnabled;
    }

    //  Loads the ICC native library and starts its event dispatcher and logger
    public static void loadIccNDKLibrary()
    {
        loadIccNDKLibrary(true, true);
    }

    /**
     * Lets callers start the native logger conditionally.
     */
    public static void startSimpleLogger(boolean doit) {
        if (doit) {
            startSimpleLogger();
        }
    }

    private static boolean tryAndInit() {
        boolean done = false;
        int retries = 0;
        // Makes up to five attempts one second apart, so a persistent link failure delays
        // initialize by about five seconds before it gives up. Only UnsatisfiedLinkError is
        // retried; any other throwable from initGTCrypto propagates.
        while (retries < 5 && !done) {
            try {
                initGTCrypto();
                done = true;
            } catch (final UnsatisfiedLinkError e) {
                GTLog.DBGPRINTF(13, TAG, "GTInit.initialize initialisation deferred\n");
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
                retries++;
            }
        }
        return done;
    }

    public static void loadIccNDKLibrary(boolean startDispatcher, boolean startLogger)
    {
        // The flag is set only after the load and the requested starts succeed, so a failed
        // attempt can be repeated by a later call.
        if (!_ndkLibraryIsLoaded)
        {
            try
            {
                System.loadLibrary("gdwearndk");
                if (startDispatcher) {
                    startEventDispatcher();
                }
                if (startLogger) {
                    startSimpleLogger();
                }
            }
            catch (final UnsatisfiedLinkError e)
            {
                // Only link errors are caught here; they are rethrown wrapped in a
                // RuntimeException.
                GTLog.DBGPRINTF(12, TAG, "Cannot load good dynamics GT ICC library");
                throw new RuntimeException("Cannot load good dynamics GT ICC library", e);
            }
            _ndkLibraryIsLoaded = true;
        }
    }

}
