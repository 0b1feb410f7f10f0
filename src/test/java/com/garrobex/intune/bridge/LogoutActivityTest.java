/*
 * Tests LogoutActivity end to end. An account file is named through StandInSettings.PROPERTY, and
 * the property is cleared in finally. logOut enrolls the account with MAM, saves it through
 * PrefsHelper, opens the activity with that user as an extra, taps logout and confirms. It then
 * expects the stored user and the MAM primary user to be gone and the activity finishing. The
 * secure file container must be closed once the library's wipe has run.
 */
package com.garrobex.intune.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Logout: confirm, then wipe and exit. */
@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {
    /**
     * The account written to settings, enrolled with MAM and passed to the activity; every check
     * compares against it.
     */
    private static final String USER = "user@example.com";

    @Test
    public void confirmedLogoutUnenrollsClearsUserAndExits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File settings = new File(app.getCacheDir(), "service.properties");
        try (FileWriter out = new FileWriter(settings)) {
            out.write("account=" + USER + "\n");
        }
        System.setProperty(StandInSettings.PROPERTY, settings.getPath());
        // finally removes the property even when an assertion fails, so later tests start without
        // this account.
        try {
            logOut(app);
        } finally {
            System.clearProperty(StandInSettings.PROPERTY);
        }
    }

    private static void logOut(Context app) throws Exception {
        MAMEnrollmentManager enrollment = MAMComponents.get(MAMEnrollmentManager.class);
        // Idling after registration lets its posted work finish, so the primary-user check below
        // holds.
        enrollment.updateToken(USER, "aad-id", "resource", "token");
        enrollment.registerAccountForMAM(USER, "aad-id", "tenant");
        shadowOf(Looper.getMainLooper()).idle();
        PrefsHelper.setUserId(app, USER);
        assertEquals(USER, MAMComponents.get(MAMUserInfo.class).getPrimaryUser());

        // PRIMARY_USER_KEY carries the user shown in the primaryUser view.
        Intent intent = new Intent(app, LogoutActivity.class).putExtra(LogoutActivity.PRIMARY_USER_KEY, USER);
        LogoutActivity activity = Robolectric.buildActivity(LogoutActivity.class, intent).setup().get();
        assertEquals(USER, ((TextView) activity.findViewById(R.id.primaryUser)).getText().toString());

        // The first click only opens a confirmation; nothing is cleared until its positive button
        // is pressed.
        activity.findViewById(R.id.logoutButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the saved user ID and the MAM primary user must end up null, and the activity
        // finishes itself.
        assertNull(PrefsHelper.getUserId(app));
        assertNull(MAMComponents.get(MAMUserInfo.class).getPrimaryUser());
        assertTrue(activity.isFinishing());
        // The wipe runs on AsyncTask.SERIAL_EXECUTOR. A no-op task queued behind it completes only
        // after every earlier task, so get waits, at most 60 seconds, for the wipe.
        FutureTask<Void> wiped = new FutureTask<>(() -> null); // the library wipes on a serial AsyncTask
        AsyncTask.SERIAL_EXECUTOR.execute(wiped);
        wiped.get(60, TimeUnit.SECONDS);
        try {
            // Creating a file in the secure container must throw IOException after the wipe; if it
            // succeeds, the container stayed open and the test fails.
            new com.solmetro.gd.file.FileOutputStream("after-logout.txt").close();
            fail("the secure container is still open");
        } catch (IOException expected) {
        }
    }
}
