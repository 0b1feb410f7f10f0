package com.solmetro.gd.ndkproxy.util;

import android.content.Context;

import notification.ScanNotifier;
import app.context.ContextHolder;
import security.scan.service.ScanLevel;
import security.scan.service.ScanType;

/**
 * Each method ignores its Context argument and uses the ContextHolder context instead.
 */
public class NotifHandler {
	/**
	 * Implemented in native code.
	 */
	protected native void init();

    /**
     * Registers with native code, which then calls the methods below.
     */
    public NotifHandler() {
        init();
    }

    /**
     * Forwards a resume event to the scan notification.
     */
    void resume(Context context) {
        ScanNotifier.getInstance().resume(ContextHolder.getInstance().getContext());
    }

    /**
     * Forwards a pause event to the scan notification.
     */
    void sleep(Context context) {
        ScanNotifier.getInstance().sleep(ContextHolder.getInstance().getContext());
    }

    /**
     * Asks the scan notification to re-check its configuration.
     */
    void checkConfig(Context context) {
        ScanNotifier.getInstance().checkConfig(ContextHolder.getInstance().getContext());
    }

    /**
     * Updates the notification from raw scan type and level codes.
     */
    void updateStatusByValues(Context context, int type, int status) {
        // Raw integer codes are converted with fromCode before being passed to the notifier.
        ScanNotifier.getInstance().updateStatus(ContextHolder.getInstance().getContext(), ScanType.fromCode(type), ScanLevel.fromCode(status));
    }
}
