/*
 * Keeps the latest scan type and level and a sleep flag in a process-wide instance. After every
 * change it works out again whether the ongoing notification is posted or cancelled. The public
 * methods are synchronized on the instance, so each state change and its repost happen together.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.intune.bridge.R;

import config.AppSettings;
import security.scan.service.ScanLevel;
import security.scan.service.ScanType;

/**
 * Shows the scan type and level the native scanner reports as an ongoing notification, while
 * scanning is awake and the settings let collection run.
 */
public class ScanNotifier {
    /**
     * Used by both notify and cancel, so a repost replaces the earlier notification and a cancel
     * removes it.
     */
    static final int NOTIFICATION_ID = 4701;
    private static final String CHANNEL_ID = "scan_status";
    private static ScanNotifier instance;
    private ScanType type;
    private ScanLevel level;
    private boolean sleeping = false;

    public static synchronized ScanNotifier getInstance() {
        if (instance == null) {
            instance = new ScanNotifier();
        }
        return instance;
    }

    /**
     * A null type or level is accepted and keeps the notification hidden until both are set.
     */
    public synchronized void updateStatus(Context context, ScanType type, ScanLevel level) {
        this.type = type;
        this.level = level;
        show(context);
    }

    /**
     * Hides the notification but keeps the type and level, so resume shows them again.
     */
    public synchronized void sleep(Context context) {
        sleeping = true;
        show(context);
    }

    public synchronized void resume(Context context) {
        sleeping = false;
        show(context);
    }

    /**
     * Fetches the settings again and shows or hides the notification to match them.
     */
    public synchronized void checkConfig(Context context) {
        // Must run before show, so that its isServiceNeeded check sees the policy just fetched.
        AppSettings.getInstance().getPolicy(true);
        show(context);
    }

    private void show(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Any one of these conditions cancels. Cancelling a notification that isn't showing has no
        // effect, so repeated calls are fine.
        if (sleeping || type == null || level == null || !AppSettings.getInstance().isServiceNeeded()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // The channel is created again on every show, which the platform allows for an existing
        // channel. Low importance posts without sound.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.scan_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // The type and level enum names fill the text resource's format arguments, in that order.
        manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.scan_notification_title))
                .setContentText(context.getString(R.string.scan_notification_text, type.name(), level.name()))
                .setOngoing(true)
                .build());
    }
}
