/*
 * Counts the created and started activities that pass an optional filter, and turns each count's
 * 0-to-1 and 1-to-0 steps into app-state callbacks. The static provider and filter are set first.
 * Then getInstance builds the single instance and registers it with the Application, and listeners
 * are called in the order they were added. Entering the foreground takes two steps: the first
 * start raises a flag, and the next resume of a counted activity clears it and reports the entry.
 */
package lib.core.app.state.background;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.activity.filter.ActivityFilter;
import broadcast.ContextProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities and tells its listeners when the app enters the foreground (the
 * first allowed activity starts) or the background (the last one stops), and when it starts (the
 * first allowed activity is created) or stops (the last one is destroyed).
 */
public final class BackgroundDetectionManager implements Application.ActivityLifecycleCallbacks {

    private static ContextProvider contextProvider;
    /**
     * Null means every activity counts.
     */
    private static ActivityFilter activityFilter;
    private static BackgroundDetectionManager instance;

    /**
     * Copy-on-write, so a listener can be added while a callback loop iterates; the contains check
     * in addAppStateListener keeps out duplicates.
     */
    private final List<AppStateCallbacks> listeners = new CopyOnWriteArrayList<>();
    /**
     * Counted activities created but not yet destroyed.
     */
    private int created;
    /**
     * Counted activities started but not yet stopped. For example, A starts (1), B starts (2), A
     * stops (1): there is no background event until B stops.
     */
    private int started;
    /**
     * True between the first start and the next counted resume, so onForegroundEntered fires once
     * per entry.
     */
    private boolean enteringForeground;

    public static void setContextProvider(ContextProvider provider) {
        contextProvider = provider;
    }

    public static void setActivityFilter(ActivityFilter filter) {
        activityFilter = filter;
    }

    /**
     * The first call registers with the Application of the context provider, so the provider must
     * be set before.
     */
    public static synchronized BackgroundDetectionManager getInstance() {
        if (instance == null) {
            instance = new BackgroundDetectionManager();
            ((Application) contextProvider.getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addAppStateListener(AppStateCallbacks listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private boolean counts(Activity activity) {
        return activityFilter == null || activityFilter.allows(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Pre-increment: only the creation that moves the count from 0 to 1 notifies, and
        // activities the filter rejects never touch the count.
        if (counts(activity) && ++created == 1) {
            for (AppStateCallbacks listener : listeners) {
                listener.onApplicationStarted();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (counts(activity) && ++started == 1) {
            enteringForeground = true;
            for (AppStateCallbacks listener : listeners) {
                listener.onForegroundEntering();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any counted activity's resume completes the entry, not only the one whose start raised
        // the flag.
        if (counts(activity) && enteringForeground) {
            enteringForeground = false;
            for (AppStateCallbacks listener : listeners) {
                listener.onForegroundEntered();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The started > 0 guard keeps the count from going negative when a stop arrives without a
        // counted start, for example for an activity started before registration.
        if (counts(activity) && started > 0 && --started == 0) {
            // Every listener gets the entering call before any listener gets the entered call.
            for (AppStateCallbacks listener : listeners) {
                listener.onBackgroundEntering();
            }
            for (AppStateCallbacks listener : listeners) {
                listener.onBackgroundEntered();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Same guard as in onActivityStopped: only the destroy that brings the count back to 0
        // reports the stop.
        if (counts(activity) && created > 0 && --created == 0) {
            for (AppStateCallbacks listener : listeners) {
                listener.onApplicationStopped();
            }
        }
    }
}
