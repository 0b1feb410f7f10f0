/*
 * Background service that passes received work to the parent class's intent handling and starts
 * its handler thread on create. Bound clients reach the instance through a local binder. Started
 * commands go to handleStartCommand, and the service asks to be recreated after being killed.
 * stopIfIdle stops it with the intent built by createIntent.
 */
package security.scan.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import android.support.annotation.NonNull;

import com.garrobex.security.mtd.policy.MTDPolicy;

import app.device.sensors.BackgroundSensorService;
import config.AppSettings;

public class ScanService extends BackgroundSensorService {
    private final IBinder binder = new LocalBinder();

    /**
     * Gives clients in the same process a direct reference to the running service instance.
     */
    public class LocalBinder extends Binder {
        public ScanService getService() {
            return ScanService.this;
        }
    }

    public ScanService() {
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        handleIntent(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startHandlerThread();
        logging.Logger.debug(new Throwable(), "MBS", "");
    }

    @Override
    public void onDestroy() {
        logging.Logger.debug(new Throwable(), "MBS", "");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        handleStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        return super.onUnbind(intent);
    }

    public static Intent createIntent(Context context) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        return new Intent(context, ScanService.class);
    }

    public static void stopIfIdle(Context context) {
        logging.Logger.debug(new Throwable(), "MBS", "");
        AppSettings settings = AppSettings.getInstance();
        MTDPolicy policy = settings.getPolicy();
        // Stops the service only when settings are initialised, at least one of data collection or
        // APK scanning is enabled, and settings report no need for the service. When both are
        // disabled, this call leaves the service running.
        if (settings.isInitialized() && (policy.isDataCollectionEnabled() || policy.isApkScanningEnabled()) && !settings.isServiceNeeded()) {
            context.stopService(createIntent(context));
        }
    }
}
