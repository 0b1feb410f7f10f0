package app.state.history;

import app.state.AppLifecycleState;

/**
 * No operation implementation of the {@link StateTracker} interface.
 * <p>
 *     No history is retained and the application is never in the current foreground.
 * </p>
 */
public class NoOpStateTracker implements StateTracker {

    @Override
    public boolean isInForeground() {
        // Always false, since no state is ever recorded.
        return false;
    }

    @Override
    public AppLifecycleState getLastState() {
        // No history is kept, so there is never a last state.
        return null;
    }

    @Override
    public void addState(AppLifecycleState state) {
        // NoOp, never in foreground!
    }

}
