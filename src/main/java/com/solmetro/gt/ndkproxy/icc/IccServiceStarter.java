/*
 * Starts one background HandlerThread per instance and runs, in arrival order on that thread,
 * every message whose obj is a Runnable. startService creates the thread, wraps its looper in a
 * Messenger, and queues an InitTask as the first message, so initialization runs on the service
 * thread and not on the caller's. A later call on the same instance only logs and returns.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccServiceStarter {

    private static final String TAG = "IccManagerImpl";
    Messenger messenger = null;
    private HandlerThread handlerThread = null;
    private boolean started = false;

    void startService() {

        GTLog.DBGPRINTF(16, TAG, "blackStart() IN\n");

        // A non-null thread means this instance already started, so the else branch only logs.
        if (handlerThread == null) {

            // Only ONE instance of the main GT service thread per process is allowed!
            synchronized (this) {
                if (started) {
                    GTLog.DBGPRINTF(16, TAG, "******* GT ICC Service: initialization for the second time is not allowed!\n");
                    return;
                }
                started = true;
            }

            GTLog.DBGPRINTF(16, TAG, "blackStart() - starting handler thread\n");
            // Background priority keeps queued tasks from competing with the caller's foreground
            // work.
            handlerThread = new HandlerThread("GT IccManager Service", Process.THREAD_PRIORITY_BACKGROUND);

            handlerThread.start();

            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the handler below is never built on a missing looper.
            final Looper serviceLooper = handlerThread.getLooper();
            // started was set by the check above; waiters on this object are woken once the looper
            // exists.
            synchronized (this) {
                started = true;
                this.notifyAll();
            }
            // The Messenger is what tasks are sent through, including the InitTask queued next;
            // the field is not private, so code elsewhere in the package can reach it.
            messenger = new Messenger(new IncomingHandler(serviceLooper));

            try {
                Message msg = Message.obtain();
                msg.obj = new InitTask();

                messenger.send(msg);
            } catch (RemoteException e) {
                // The RemoteException declared by Messenger.send is rethrown unchecked, so startup
                // stops at once instead of running without initialization.
                throw new RuntimeException("RemoteException during service thread initialization: ", e);
            }
        } else {
            GTLog.DBGPRINTF(16, TAG, "******* GT ICC Service: service thread already started, no action\n");
        }

        GTLog.DBGPRINTF(16, TAG, "blackStart() OUT\n");
    }

    static class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            GTLog.DBGPRINTF(16, TAG, "GTICCService.IncomingHandler.handleMessage: " + msg + "\n");

            Object obj = msg.obj;

            // Any other message, including one with a null obj, is dropped without effect.
            if ((null != obj) && (obj instanceof Runnable)) {
                ((Runnable) obj).run();
            }
        }

    }
}
