package app.state.history;

import app.state.AppLifecycleState;

/**
 * Track the history of application life-cycle state.
 */
public interface StateTracker {

    /**
     * Returns whether the application is the foreground state.
     * @return  whether the application is the foreground state.
     */
    boolean isInForeground();

    /**
     * Returns the latest recorded application life-cycle state.
     * @return  The latest recorded application life-cycle state, or {@code null} if none have been recorded yet.
     */
    AppLifecycleState getLastState();

    /**
     * Add to the history of application life-cycle states.
     * @param   state   The application life-cycle state.
     */
    void addState(AppLifecycleState state);

}
