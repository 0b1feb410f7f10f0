/*
 * Wraps the native window control so that init, finish and the two storage self-tests each run
 * under the shared native lock. initNative rethrows only GDError, stopNative swallows any
 * Exception, and the self-tests turn an Exception into false.
 */
package gd.bridge;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.util.WindowControl;

public class WindowSwitchBridge extends WindowControl {

    public WindowSwitchBridge() throws Exception {
        super();
    }
    /**
     * Errors during finish are logged and dropped, so stop always completes.
     */
    public void stopNative() {
        logging.Logger.debug(new Throwable(), "DCDI", "");
        try {
            synchronized (NativeExecutionHandler.nativeLockApi) {
                finishNative();
            }
        } catch (Exception ex) {
            logging.Logger.error("DCDI", "", ex);
        }
    }

    /**
     * Unlike NdkPrefsBridge.initNdk, this logs a GDError at error level before rethrowing it.
     * Other Throwables still return normally.
     */
    public void initNative() throws Exception {
        try {
            synchronized (NativeExecutionHandler.nativeLockApi) {
                ndkInit();
            }
        } catch (com.solmetro.gd.error.GDError er) {
            logging.Logger.error("DCDI", "", er);
            throw er;
        } catch (Throwable t) {
            logging.Logger.error("DCDI", "", t);
        }
    }


    /**
     * Returns false when the native call throws an Exception, so false covers both a failed self-test
     * and an error.
     */
    public boolean runDbStorageSelfTest() {
        logging.Logger.debug(new Throwable(), "DCDI", "");
        try {
            synchronized (NativeExecutionHandler.nativeLockApi) {
                logging.Logger.debug(new Throwable(), "DCDI", "");
                // The database test maps to switchWindow2, and the file test maps to
                // switchWindow1.
                return WindowControl.switchWindow2();
            }
        } catch (Exception ex) {
            logging.Logger.error("DCDI", "", ex);
        }
        return false;
    }

    /**
     * Same contract as runDbStorageSelfTest: false on failure or on an Exception.
     */
    public boolean runFileStorageSelfTest() {
        logging.Logger.debug(new Throwable(), "DCDI", "");
        try {
            synchronized (NativeExecutionHandler.nativeLockApi) {
                logging.Logger.debug(new Throwable(), "DCDI", "");
                return WindowControl.switchWindow1();
            }
        } catch (Exception ex) {
            logging.Logger.error("DCDI", "", ex);
        }
        return false;
    }
}
