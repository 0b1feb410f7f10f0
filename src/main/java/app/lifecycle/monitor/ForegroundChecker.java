package app.lifecycle.monitor;

import com.solmetro.gt.ndkproxy.util.GTUtils;

import app.context.ContextHolder;

public class ForegroundChecker {

    private boolean overridden = false;     // When set, the foreground state comes from the resumed activities instead of the GT library.

    private boolean uiForeground;           // Cached UI foreground state from the GT library.

    private static ForegroundChecker instance = null;

    private ForegroundChecker(){
        // Read once here and never refreshed, so it holds the value from the first getInstance
        // call.
        uiForeground = GTUtils.isMyProcessInUIForeground();
        // Once the app context is known, the resumed activities decide from here on.
        overridden = ContextHolder.getInstance().getContext() != null;
        if (overridden) {
            LifecycleMonitor.getInstance();
        }
    }

    public static ForegroundChecker getInstance(){
        if (instance == null){
            instance = new ForegroundChecker();
        }
        return instance;
    }

    public boolean isForeground() {
        boolean result = uiForeground;
        // When overridden, resumed activities decide and the cached value is ignored.
        if (overridden){
            result = LifecycleMonitor.getInstance().hasResumedActivities();
        }
        return result;
    }
}
