package blackberry.intune.appkineticsbridgelibrary.backgrounddetection;

import blackberry.intune.appkineticsbridgelibrary.icc.ForegroundEnteringListener;

import com.solmetro.gd.ndkproxy.GDLog;

import lib.core.app.state.background.AppStateCallbacks;

import java.util.HashSet;
import java.util.Set;

/**
 * AppStateListener is an internal class that implements AppStateCallbacks from background detection and notifies
 * ForegroundEnteringListener listeners when onForegroundEntering is called.
 */
class AppStateListener implements AppStateCallbacks {
    /**
     * Static, so all AppStateListener instances share one set. A HashSet keeps one entry per equal
     * listener and gives no call order.
     */
    private static Set<ForegroundEnteringListener> listeners = new HashSet<ForegroundEnteringListener>();

    /**
     * Only onForegroundEntering and onBackgroundEntering change this flag; the other callbacks
     * leave it alone.
     */
    private boolean inForeground = false;

    @Override
    public void onForegroundEntered() {
        // Do Nothing
    }

    @Override
    public void onForegroundEntering() {
        GDLog.DBGPRINTF(14, "BBDAppStateListener", "onForegroundEntering()\n");
        // Set before notifying, so a listener that queries isAppInForeground sees true.
        inForeground = true;
        // A copy is walked, so a listener may add or remove listeners from its callback.
        for (ForegroundEnteringListener foregroundEnteringListener : new HashSet<ForegroundEnteringListener>(listeners))
            foregroundEnteringListener.onEnteringForeground();
    }

    @Override
    public void onApplicationStopped() {
        // Do Nothing
    }

    @Override
    public void onBackgroundEntering() {
        GDLog.DBGPRINTF(14, "BBDAppStateListener", "onBackgroundEntering()\n");
        // Cleared when the app starts entering the background, not when it has finished.
        inForeground = false;
    }

    @Override
    public void onApplicationStarted() {
        // Do Nothing
    }

    @Override
    public void onBackgroundEntered() {
        // Do Nothing
    }

    void addListener(ForegroundEnteringListener foregroundEnteringListener) {
        listeners.add(foregroundEnteringListener);
    }

    boolean isInForeground() {
        return inForeground;
    }

    void removeListener(ForegroundEnteringListener foregroundEnteringListener) {
        listeners.remove(foregroundEnteringListener);
    }
}
