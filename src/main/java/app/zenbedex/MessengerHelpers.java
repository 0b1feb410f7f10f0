/*
 * Wraps a Runnable as a Message's obj and sends it through a Messenger, so the Messenger's handler
 * decides where the task runs.
 */
package app.zenbedex;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class MessengerHelpers {
    private static final String logTag = "ZenbeDexHelpers";
    public static void queueTask(Messenger messenger, Runnable task) {
        Message message = Message.obtain();
        message.obj = task;
        try {
            // A RemoteException is only logged, so the caller gets no sign that the task was
            // dropped.
            messenger.send(message);
        } catch (RemoteException e) {
            GTLog.DBGPRINTF(12, logTag, "queueTaskForExecution " + e.toString() + "\n");
        }
    }

}
