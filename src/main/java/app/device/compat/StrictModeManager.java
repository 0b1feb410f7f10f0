package app.device.compat;

import android.os.Looper;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.os.StrictMode.VmPolicy;

/**
 * <p/>
 * Util class to manage access to Strict Mode policy.
 * We need to suppress Strict Mode for a short period to execute some IO operation on main(UI) thread, e.g. (getprop).
 * Be careful with extensive usage of allowDiskReads()/restoreThreadPolicy() methods.
 *  
 *
 */
public class StrictModeManager {
    private static StrictModeManager instance;
    /**
     * Captured once, by the first getInstance call, on whichever thread makes it; restores go back
     * to these, not to the policy in force when allowDiskReads ran.
     */
    private static ThreadPolicy originalThreadPolicy;
    private static VmPolicy originalVmPolicy;

    private StrictModeManager(){
    }

    public static StrictModeManager getInstance() {
        if (instance == null) {
            instance = new StrictModeManager();
            originalThreadPolicy = StrictMode.getThreadPolicy();
            originalVmPolicy = StrictMode.getVmPolicy();
        }
        return instance;
    }
    
    /**
     * Call disableVmPolicy() hold together with with restoreVmPolicy() to disable possible notifications about violations.
     */
    public void disableVmPolicy() {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    /**
     * Restore VM StrictMode policy as it was at the very beginning
     * 
     * @see #disableVmPolicy()
     */
    public void restoreVmPolicy() {
        StrictMode.setVmPolicy(originalVmPolicy);
    }

    /**
     * On the main thread, replaces the thread policy with one that permits disk reads, e.g. for readSystemProperties.
     * Call this method should be hold together with with restoreThreadPolicy() call after performing IO operations.
     */
    public void allowDiskReads() {
    	// Thread policy is per thread; only the main thread is changed, and other threads keep
    	// theirs.
    	if(Looper.myLooper() == Looper.getMainLooper())     
    	{
    		// The built policy detects nothing, so while it is set every other thread-policy check
    		// is off too, not just disk reads.
    		StrictMode.setThreadPolicy(new ThreadPolicy.Builder().permitDiskReads().build());
    	}
    }

    /**
     * On the main thread, restore the StrictMode thread policy as it was at the very beginning.
     *
     * @see #allowDiskReads()
     */
    public void restoreThreadPolicy() {
    	if(Looper.myLooper() == Looper.getMainLooper())     
    	{
    		StrictMode.setThreadPolicy(originalThreadPolicy);
    	}
    }
}
