/*
 * Drives a full enrolment and then an Intune wipe notification under Robolectric, recording every
 * callback in one shared list. The bridge manager's listener adds library states, and the Told
 * listener adds enrollment results and the string "wipe", so the list keeps the order across both
 * listeners. The test writes a settings file, registers the first listener and waits for a state,
 * then enrols the test account and waits for the result. It then delivers WIPE_USER_DATA and waits
 * for two more entries. Finally it checks the order of all four entries, that no primary user
 * remains and that the container reports itself wiped.
 */
package com.garrobex.intune.bridge.appkinetics;

import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_CertificateDataRequired;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState;
import blackberry.intune.emmlibrary.IntuneSDKStateListener;
import blackberry.intune.emmlibrary.IntuneSDKStateManager;

import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import container.ContainerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A wipe from Intune wipes the bridge library, unenrols the user and tells the listeners. */
@RunWith(RobolectricTestRunner.class)
public class IntuneNotificationsTest {
    /**
     * Shared by both listeners and read by runUntil, so its entries appear in the order the
     * callbacks ran.
     */
    private final List<Object> told = new ArrayList<>();

    @Test
    public void wipeWipesTheLibraryUnenrolsAndTellsTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File settings = new File(app.getCacheDir(), "service.properties");
        // The settings file names the account that the later enrolment uses. Its path is handed
        // over through the system property before the bridge manager is first used and before
        // enrolment.
        Files.write(settings.toPath(), "account=user@example.com\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInSettings.PROPERTY, settings.getPath());
        AppKineticsBridgeManager.getInstance().addListener(told::add);
        // Waits for the first library state, which the final assertion expects to be
        // CertificateDataRequired, so the listener is known to be attached before enrolment
        // starts.
        runUntil(1);
        MAMComponents.get(MAMEnrollmentManager.class).updateToken("user@example.com", "aad-id", "resource", "token");
        MAMComponents.get(MAMEnrollmentManager.class).registerAccountForMAM("user@example.com", "aad-id", "tenant");
        // Told is added after the registration call, yet the expected list holds
        // ENROLLMENT_SUCCEEDED. The result therefore reaches listeners after registerAccountForMAM
        // returns, and runUntil(2) waits for it.
        IntuneSDKStateManager.getInstance().addStateListener(new Told());
        runUntil(2);
        assertEquals("user@example.com", MAMComponents.get(MAMUserInfo.class).getPrimaryUser());

        MAMComponents.get(MAMNotificationReceiverRegistry.class).deliver(new MAMNotification(MAMNotificationType.WIPE_USER_DATA));
        // Count four needs two more entries: the wipe callback from Told, then a fresh
        // CertificateDataRequired state from the bridge library.
        runUntil(4);
        assertEquals(asList(BBDAppKineticsLibrary_Progress_CertificateDataRequired, MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED,
                "wipe", BBDAppKineticsLibrary_Progress_CertificateDataRequired), told);
        assertNull(MAMComponents.get(MAMUserInfo.class).getPrimaryUser());
        assertTrue("container wiped", ContainerManager.getInstance().isWiped());
    }

    /** Runs the main looper until the listeners were told count things; the library calls back from worker threads. */
    private void runUntil(int count) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. The loop stops early once the list is
        // long enough, and it never fails on its own, so a timeout shows up as a failure in the
        // assertions that follow.
        for (int i = 0; i < 200 && told.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records only wipe and enrollment callbacks; config and policy updates are ignored and no
     * token is supplied.
     */
    private class Told implements IntuneSDKStateListener {
        public void onMAMAppConfigUpdate(MAMAppConfig appConfig) {
        }

        public void onMAMAppPolicyUpdate() {
        }

        public void onMAMWipeReceived() {
            told.add("wipe");
        }

        public String onMAMAcquireToken() {
            return null;
        }

        public void onMAMEnrollmentResult(MAMEnrollmentManager.Result result) {
            told.add(result);
        }
    }
}
