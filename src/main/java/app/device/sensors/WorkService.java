/*
 * Abstract Service that runs JobScheduler work items on a background AsyncTask, handing each
 * item's Intent to the subclass's onHandleWork. onCreate builds a JobEngine. When a job starts,
 * the engine stores its parameters and starts one WorkDrainTask on the thread pool. The task pulls
 * items through dequeueWork and the engine's nextWork, handles each, and marks it complete.
 * onStopJob cancels the task and clears the stored parameters under a shared lock. After that,
 * nextWork returns null and complete does nothing, so the drain loop ends.
 */
package app.device.sensors;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.AsyncTask;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Service that processes queued work items on a background task.
 */
public abstract class WorkService extends Service {

    /**
     * stopped is passed as the mayInterruptIfRunning argument when stopWorker cancels the drain
     * task.
     */
    boolean stopped = false;
    boolean destroyed = false;

    final ArrayList<Object> workQueue = null;

    /**
     * engine is created in onCreate, and dequeueWork uses it whenever it is set.
     */
    WorkProvider engine;
    /**
     * task holds the running drain task, if any. startWorker only creates a new one while this is
     * null.
     */
    WorkDrainTask task;

    interface WorkProvider {
        WorkService.Work nextWork();
    }

    interface Work {
        void complete();
        Intent getIntent();
    }

    /**
     * Handles queued work items one at a time until none is left, then passes control to
     * processorFinished.
     */
    final class WorkDrainTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (true) {
                // dequeueWork returns the next work item, or null when there is none.
                Work work = dequeueWork();
                if (work == null) break;
                // An item is completed only after onHandleWork returns. If the handler throws, the
                // loop ends and the item is not completed.
                onHandleWork(work.getIntent());
                work.complete();
            }
            return null;
        }

        /**
         * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so both endings reach
         * processorFinished.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            processorFinished();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            processorFinished();
        }
    }

    static final class JobEngine extends JobServiceEngine implements WorkService.WorkProvider {
        /**
         * lock guards params, which onStopJob clears while the worker thread may be reading it in
         * nextWork or complete.
         */
        final Object lock = new Object();
        JobParameters params;
        final WorkService service;

        JobEngine(WorkService service) {
            super(service);
            this.service = service;
        }

        @Override
        public WorkService.Work nextWork() {
            final JobWorkItem item;
            synchronized (this.lock) {
                // params is null before onStartJob and after onStopJob, so no item is dequeued
                // once the job has been stopped.
                if (this.params == null) {
                    return null;
                }
                item = this.params.dequeueWork();
            }
            if (item != null) {
                // Setting the service's class loader lets Parcelable extras of the app's own
                // classes be unparceled from the Intent.
                item.getIntent().setExtrasClassLoader(service.getClassLoader());
                return new JobEngine.JobWork(item);
            }
            return null;
        }

        final class JobWork implements WorkService.Work {
            final JobWorkItem item;

            JobWork(JobWorkItem item) {
                this.item = item;
            }

            @Override
            public void complete() {
                synchronized (JobEngine.this.lock) {
                    // After onStopJob has cleared params, the completion is dropped silently.
                    if (params != null) {
                        params.completeWork(item);
                    }
                }
            }

            @Override
            public Intent getIntent() {
                return item.getIntent();
            }
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            // params is stored before the worker starts, so the first nextWork call can see it.
            // Returning true tells the scheduler the job keeps running after this method returns.
            this.params = params;
            this.service.startWorker(false);
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // The worker is cancelled first. The returned value tells the scheduler whether to
            // reschedule the job, and with the default isStopRequired it always asks for that.
            boolean stop = this.service.stopWorker();
            synchronized (this.lock) {
                this.params = null;
                return stop;
            }
        }
    }

    Work dequeueWork() {
        if (engine != null) {
            return engine.nextWork();
        } else {
            synchronized (workQueue) {
                return workQueue.isEmpty() ? null : (Work) workQueue.remove(0);
            }
        }
    }

    void startWorker(boolean wakelock) {
        // A second onStartJob while a drain task is still running does not start another task; the
        // running one keeps draining.
        if (task == null) {
            task = new WorkService.WorkDrainTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    boolean stopWorker() {
        if (task != null) {
            task.cancel(stopped);
        }
        return isStopRequired();
    }

    void processorFinished() {
        if (workQueue != null) {
            synchronized (workQueue) {
                task = null;
                if (!workQueue.isEmpty()) {
                    startWorker(false);
                } else if (!destroyed) {
                    throw null;
                }
            }
        }
    }

    protected abstract void onHandleWork(@NonNull Intent intent);

    /**
     * Subclasses override this to control whether a stopped job is rescheduled; the base version
     * always returns true.
     */
    public boolean isStopRequired() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new WorkService.JobEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workQueue != null) {
            synchronized (workQueue) {
                destroyed = true;
                throw null;
            }
        }
    }
}
