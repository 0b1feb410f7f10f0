package com.garrobex.intune.bridge.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import java.lang.ref.WeakReference;

/**
 * Delete files attached to applications/service
 * JobService to be scheduled by the JobScheduler.<br>
 * Start another thread to perform work based on a message received by the {@code ServiceHandler}.
 *
 */

public class DeleteFilesJobService extends JobService {
    private static final String TAG = DeleteFilesJobService.class.getSimpleName();

    private Handler handler;        // Handler of incoming messages from MainThread.
    private HandlerThread handlerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        BBDAppKineticsBridgeLog.detail(TAG + ": onCreate");
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // The handler must be bound to the background looper so the deletion in handleMessage runs
        // off the main thread.
        handler = new ServiceHandler(handlerThread.getLooper(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BBDAppKineticsBridgeLog.detail(TAG + ": onDestroy");
        handlerThread.quit();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onStartJob");
        // The JobParameters travel as msg.obj because handleMessage needs them to call
        // jobFinished.
        Message m = Message.obtain(handler, 0, params);
        handler.sendMessage(m);
        // Return true as there is more work to be done asynchronously.
        // The Job Scheduler will not release the wake lock, so you should call
        // jobFinished(JobParameters, boolean) when you have completed your work.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onStopJob");
        // Quitting the looper discards any messages still queued. Returning true asks the
        // scheduler to reschedule the job.
        handlerThread.quit();
        return true;
    }

    /**
	 * Nested static class holding a weak reference to the {@code DeleteFilesJobService} object.
	 * @see Handler
	 */
    private static class ServiceHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the service alive. If the service has already
         * been collected, both the deletion and jobFinished are skipped.
         */
        private final WeakReference<DeleteFilesJobService> serviceRef;
        ServiceHandler(Looper looper, DeleteFilesJobService service) {
            super(looper);
            BBDAppKineticsBridgeLog.detail(TAG + ": MyHandler");
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BBDAppKineticsBridgeLog.detail(TAG + ": handleMessage");
            DeleteFilesJobService service = serviceRef.get();
            if ( service != null ) {
                BBDAppKineticsBridgeLog.detail(TAG + ": handleMessage: " + service);
                BridgeUtils.deleteLocalFiles(service.getApplicationContext());
                BridgeUtils.deleteSecureFiles();
                // false means the job is not rescheduled once both deletions return.
                service.jobFinished((JobParameters)msg.obj, false);
            }
        }
    }

}
