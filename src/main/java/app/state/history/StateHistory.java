package app.state.history;

import app.state.AppLifecycleState;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * List-based implementation of the {@link StateTracker} interface.
 */
public class StateHistory implements StateTracker {

    /**
     * List of application life-cycle states.
     */
    private LinkedList<AppLifecycleState> states;

    /**
     * Construct a list-based implementation of the state history.
     */
    public StateHistory() {
        // Entries are only appended, never removed, so the history grows by one per addState call.
        this.states = new LinkedList<AppLifecycleState>();
    }

    @Override
    public boolean isInForeground() {
        // Every method locks on this instance, so reads never see a half-applied add.
        synchronized (this) {
            boolean transition = false;
            boolean foregroundTransition = false;
            // An empty history counts as not in the foreground.
            if (this.states.size() == 0) { return false; }

            // Only walk back through history when the latest state is not itself a transition.

            final AppLifecycleState latestState = this.states.getLast();
            // Example: [ENTERING_FOREGROUND, other, other] gives true, [ENTERING_BACKGROUND,
            // other] gives false, and no transition at all gives false.
            if (latestState != AppLifecycleState.ENTERING_FOREGROUND && latestState != AppLifecycleState.ENTERING_BACKGROUND) {
                // The descending iterator starts at the latest entry.
                final Iterator<AppLifecycleState> states = this.states.descendingIterator();
                if (states.hasNext()) {
                    // Skip the latest state, it's not a transition.
                    states.next();
                }

                // Walk backwards through history until we find a state change.
                // e.g. keep trying to find ENTERING_FOREGROUND or ENTERING_BACKGROUND.
                for (; states.hasNext() && !transition; ) {
                    final AppLifecycleState state = states.next();
                    // Other states fall through and the walk continues. A null entry throws
                    // NullPointerException here, since switching on a null enum does.
                    switch (state) {
                        case ENTERING_FOREGROUND:
                            foregroundTransition = true;
                            transition = true;
                            break;
                        case ENTERING_BACKGROUND:
                            transition = true;
                            break;
                    }
                }
            }

            // In the foreground if the latest state, or else the most recent earlier transition, is ENTERING_FOREGROUND.
            return ((latestState == AppLifecycleState.ENTERING_FOREGROUND) || foregroundTransition);
        }
    }

    @Override
    public AppLifecycleState getLastState() {
        synchronized (this) {
            // Returns null when empty, as the interface documents.
            return (this.states.size() > 0) ? this.states.getLast() : null;
        }
    }

    @Override
    public void addState(final AppLifecycleState state) {
        synchronized (this) {
            this.states.add(state);
        }
    }

}
