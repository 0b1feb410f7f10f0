/*
 * Asks UserManager whether the running user is the system user; any other user gets false.
 */
package com.solmetro.gt.deviceid.control;

import android.content.Context;
import android.os.UserManager;

/**
 * Tells whether the app runs as the device's system user (user 0).
 */
public final class GTSystemUserChecker {

    private GTSystemUserChecker() {
    }

    public static boolean isUser0(Context context) {
        return context.getSystemService(UserManager.class).isSystemUser();
    }
}
