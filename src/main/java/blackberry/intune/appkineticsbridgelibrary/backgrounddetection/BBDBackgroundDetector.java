package blackberry.intune.appkineticsbridgelibrary.backgrounddetection;

import android.content.Context;

import blackberry.intune.appkineticsbridgelibrary.icc.ForegroundEnteringListener;

import broadcast.ContextProvider;
import lib.core.app.state.background.BackgroundDetectionManager;
import app.activity.filter.AllowAllActivityFilter;
import app.context.ContextHolder;

/**
 * A class that contains methods to enable responding when the application enters the
 * foreground.
 *
 */
public class BBDBackgroundDetector {
    /**
     * One listener instance backs every static method here; it reports not-in-foreground until the
     * first foreground-entering callback arrives.
     */
    private static AppStateListener appStateListener = new AppStateListener();

    private BBDBackgroundDetector() {
        // There is no need to instantiate objects from this static class.
    }

    /**
     * Add a ForegroundEnteringListener which will have its onEnteringForeground method called
     * when the application enters the foreground.
     *
     * @param foregroundEnteringListener that will have its onEnteringForeground method called when the
     * application enters the foreground.
     */
    public static void addEnteringForegroundListener(ForegroundEnteringListener foregroundEnteringListener) {
        // Listeners live in a set, so adding the same listener twice still calls it once.
        // Listeners added before initialize() are kept.
        appStateListener.addListener(foregroundEnteringListener);
    }

    /**
     * Initialize the BBDBackgroundDetector class. This method must be called in
     * the onCreate() method of the application to ensure that it is called before all
     * other methods in the class.
     */
    public static void initialize() {
        // The provider looks up the context on each call and hands out the application context,
        // not an activity context.
        BackgroundDetectionManager.setContextProvider(new ContextProvider() {
            @Override
            public Context getContext() {
                return ContextHolder.getInstance().getContext().getApplicationContext();
            }
        });

        // Accepts every activity, so any activity's transitions count towards the foreground
        // state.
        BackgroundDetectionManager.setActivityFilter(new AllowAllActivityFilter());

        // Transitions reach the shared listener only from this point on.
        BackgroundDetectionManager.getInstance().addAppStateListener(appStateListener);
    }

    /**
     * Returns true if the application is in the foreground, otherwise returns false.
     *
     * @return true if the application is in the foreground.
     */
    public static boolean isAppInForeground() {
        // Returns a cached flag that only the entering callbacks update.
        return appStateListener.isInForeground();
    }

    /**
     * Removes a ForegroundEnteringListener which were added associated with this
     * BBDBackgroundDetector object.
     *
     * @param foregroundEnteringListener listener to remove
     */
    public static void removeEnteringForegroundListener(ForegroundEnteringListener foregroundEnteringListener){
        appStateListener.removeListener(foregroundEnteringListener);
    }
}
