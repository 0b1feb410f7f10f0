/*
 * Covers the AUTHORIZATION_NEEDED enrollment result. An account is written to a properties file
 * whose path goes in the StandInSettings.PROPERTY system property, MainActivity starts, and the
 * test waits for the library's first state. Delivering the notification through the MAM receiver
 * registry shows a dialog with the authorization message. The test then builds the relaunch intent
 * that OK uses, and expects the new screen to show the setting-up status and register the account
 * again as primary user.
 */
package com.garrobex.intune.bridge;

import static org.junit.Assert.assertEquals;
import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.UnActivated;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;

import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Intune asks for authorization → the restart dialog; the restarted app signs in again. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationNeededTest {
    @Test
    public void authorizationNeededAsksToRestartAndTheRestartSignsInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File settings = new File(app.getCacheDir(), "service.properties");
        // The properties file names the account that the MAM components report as the user.
        Files.write(settings.toPath(), "account=user@example.com\n".getBytes(StandardCharsets.UTF_8));
        // Set before any MAM component is used, so they read this file.
        System.setProperty(StandInSettings.PROPERTY, settings.getPath());
        Robolectric.setupActivity(MainActivity.class);
        // Polls at most 200 times at 50 ms, idling the main looper each pass, and stops once the
        // state is UnActivated.
        for (int i = 0; i < 200 && BBDAppKineticsBridgeLibrary.getInstance().getLibraryActivationState() != UnActivated; i++) {
            Thread.sleep(50); // the library's first state follows the device ID, from a worker thread
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The notification goes straight through the registry, so MainActivity's registered
        // receiver runs; the idle then lets its dialog show.
        MAMComponents.get(MAMNotificationReceiverRegistry.class)
                .deliver(new MAMEnrollmentNotification(MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the restart prompt; its text sits in the platform's
        // android.R.id.message view.
        Dialog restart = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.intune_authorization_needed_message),
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());

        // OK restarts the process (BridgeUtils.restartApp) with this intent
        Intent relaunch = Intent.makeRestartActivityTask(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent())
                .putExtra(MainFragment.AUTHORIZATION_NEEDED, true);
        // makeRestartActivityTask clears the task around the launcher component. The
        // AUTHORIZATION_NEEDED extra makes the new MainFragment start sign-in on creation, which
        // is why setting up shows without a tap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(app.getString(R.string.setting_up), ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // Sign-in finishes on posted work, so the primary user is set only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user@example.com", MAMComponents.get(MAMUserInfo.class).getPrimaryUser());
    }
}
