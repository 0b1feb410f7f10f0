/*
 * Delivers one state value to one listener when run, but only if the IccManager singleton still
 * accepts that listener through checkStateListener, so a listener no longer accepted by the time
 * the task runs gets no update.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.IccManagerState;
import icc.StateListener;

final class StateUpdateTask implements Runnable {

    IccManagerState state;
    StateListener listener;

    StateUpdateTask(StateListener listener, IccManagerState state) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, "IccManagerStateUpdateTask", "run() IN\n");

        if (IccManager.getInstance().checkStateListener(listener)) {
            listener.onStateUpdate(state);
        }

        GTLog.DBGPRINTF(16, "IccManagerStateUpdateTask", "run() OUT\n");
    }

}
