/*
 * Sets up the application process. attachBaseContext stores the base context in a static field
 * that other code can reach through getAppContext. onMAMCreate hands that context to the
 * file-transfer and AppKinetics bridge singletons, initializes the bridge, and registers a
 * periodic job for DeleteFilesJobService. attachBaseContext runs before onMAMCreate, so appContext
 * is already set when the singletons receive it.
 */
package com.garrobex.intune.bridge;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager;
import com.garrobex.intune.bridge.file_transfer.FileTransferProvider;
import com.garrobex.intune.bridge.utils.DeleteFilesJobService;
import com.microsoft.intune.mam.client.app.MAMApplication;

import java.util.concurrent.TimeUnit;

public class BridgeApp extends MAMApplication {
    private static final String TAG = BridgeApp.class.getSimpleName();
    /**
     * Fixed job id. JobScheduler replaces a pending job that has the same id, so scheduling on
     * every process start keeps a single periodic job instead of adding copies.
     */
    private static final int JOB_ID = -737596429;
    /**
     * Static so code without a Context can reach it; it stays null until attachBaseContext runs.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BBDAppKineticsBridgeLog.detail(TAG + ": attachBaseContext: " + base);
        appContext = base;
    }

    @Override
    public void onMAMCreate() {
        super.onMAMCreate();
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + appContext);
        FileTransferProvider.getInstance().setContext(appContext);
        // The context is given to both singletons before init is called on the bridge manager.
        AppKineticsBridgeManager.getInstance().setContext(appContext);
        AppKineticsBridgeManager.getInstance().init();
        ComponentName deleteFilesJobServiceComponent = new ComponentName(this, DeleteFilesJobService.class);
        // The period is TimeUnit.MINUTES.toMillis(30) = 1,800,000 ms, and the system may run the
        // job at any point within each period.
        JobInfo deleteFilesJobInfo = (new JobInfo.Builder(JOB_ID, deleteFilesJobServiceComponent)).setPeriodic(TimeUnit.MINUTES.toMillis(30L)).build();
        JobScheduler jobScheduler = (JobScheduler)this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int resultCode = jobScheduler.schedule(deleteFilesJobInfo);
        // Only the outcome is logged; any result other than RESULT_SUCCESS is not retried until the
        // next process start.
        if(resultCode == JobScheduler.RESULT_SUCCESS) {
            BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: job scheduled");
        } else {
            BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: job not scheduled");
        }

    }
}
