/*
 * Records which activities are currently resumed and which are started by registering itself with
 * the Application for activity lifecycle callbacks. Resume and start add an activity's key, and
 * pause and stop remove it. It is a lazily created singleton. The first getInstance call needs
 * ContextHolder to already hold a context, because the constructor reads its application context
 * and casts it to Application. hasResumedActivities reads the resumed set under the same lock the
 * callbacks update it with.
 */
package app.lifecycle.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.context.ContextHolder;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Map;

public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    private final Object lock;
    /**
     * Both maps act as sets: the value is always TRUE. Activities whose toString() values are
     * equal share one entry.
     */
    private Map<String, Boolean> resumedActivities = new HashMap<String, Boolean>();   // The set of currently resumed activities, keyed by the activity's toString() with value true
    private Map<String, Boolean> startedActivities = new HashMap<String, Boolean>();   // The set of currently started activities, keyed by the activity's toString() with value true

    private static LifecycleMonitor instance = null;

    private LifecycleMonitor(){
        Context context = ContextHolder.getInstance().getContext();
        Application application = ((Application) context.getApplicationContext());
        // Registration happens here, so lifecycle events before the first getInstance call are
        // never recorded.
        application.registerActivityLifecycleCallbacks(this);
        lock = new Object();
    }

    public static LifecycleMonitor getInstance(){
        if (instance == null){
            instance = new LifecycleMonitor();
        }
        return instance;
    }

    public boolean hasResumedActivities(){
        synchronized (lock) {
            // True while any activity has resumed without pausing. For example, resuming A and B
            // and then pausing A leaves one entry, so the result is true.
            return resumedActivities.size() > 0;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (lock) {
            String key = activity.toString();
            // Removing an absent key does nothing, so a pause with no recorded resume leaves the
            // set unchanged.
            resumedActivities.remove(key);
            GTLog.DBGPRINTF(16, "ICCManager", "IccManager::onActivityPaused() mapSize became: " + resumedActivities.size());
        }
    }

    public void onActivityResumed(Activity activity) {
        synchronized (lock) {
            String key = activity.toString();
            // A second resume of the same activity overwrites its entry, so one pause clears it.
            resumedActivities.put(key, Boolean.TRUE);
            GTLog.DBGPRINTF(16, "ICCManager", "IccManager::onActivityResumed() mapSize became: " + resumedActivities.size());
        }
    }

    public void onActivityStarted(Activity activity) {
        synchronized (lock) {
            String key = activity.toString();
            startedActivities.put(key, Boolean.TRUE);
            GTLog.DBGPRINTF(16, "ICCManager", "IccManager::onActivityStarted() mapSize became: " + startedActivities.size());
        }
    }

    public void onActivityStopped(Activity activity) {
        synchronized (lock) {
            String key = activity.toString();
            // Removing an absent key does nothing, and a repeated start only overwrites the entry.
            startedActivities.remove(key);
            GTLog.DBGPRINTF(16, "ICCManager", "IccManager::onActivityStopped() mapSize became: " + startedActivities.size());
        }
    }

    /**
     * Creation, saved state and destruction change neither set.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
