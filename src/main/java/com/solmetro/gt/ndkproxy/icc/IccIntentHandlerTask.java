/*
 * Runs one received intent as a task. A null result from IccIntents.buildReceivedIntent means the
 * intent is not an ICC message. Such an intent only resets the manager's state and gets no further
 * answer.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.FeatureFlags;
import icc.IccIntents;
import icc.IccMessage;
import icc.sidechannel.SideChannelSignallingImpl;

/**
 * Handles one incoming ICC intent on the ICC service thread: the intent is parsed into an
 * IccMessage and passed to onSideChannelData, which answers through the side channel (container
 * state errors included). An intent that is no ICC message ends the processing state set by
 * processIncomingIntent.
 */
final class IccIntentHandlerTask implements Runnable {
    private static final String TAG = "IccIntentHandlerTask";

    private final Intent intent;
    private final IccManager manager;
    private final ComponentName caller;
    private final FeatureFlags state;

    IccIntentHandlerTask(Intent intent, IccManager manager, ComponentName caller,
            SideChannelSignallingImpl sideChannel, FeatureFlags state) {
        this.intent = intent;
        this.manager = manager;
        this.caller = caller;
        this.state = state;
    }

    @Override
    public void run() {
        // The caller component is passed along with the intent, so the message is built with the
        // component that sent it.
        IccMessage message = IccIntents.buildReceivedIntent(intent, caller);
        if (message == null) {
            GTLog.DBGPRINTF(12, TAG, "run() not an ICC message: " + intent.getData() + "\n");
            // Without this reset, the manager would stay in the processing state for an intent
            // that will never be answered.
            manager.setIccManagerState(0);
            return;
        }
        manager.onSideChannelData(message, state);
    }
}
