/*
 * Opens the settings screen through PrefActivity under Robolectric and checks which preferences
 * exist, which are enabled and what they show, first with nobody signed in and then with an
 * enrolled user. The enrolled case writes a settings file whose path goes through the system
 * property. It stores a token and registers the account before the screen opens, so the fragment
 * sees that state while it is built. The After method clears the property and the token so that
 * neither test depends on which one ran first.
 */
package com.garrobex.intune.bridge.preference;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import com.garrobex.intune.bridge.LogoutActivity;
import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings entries shown, removed or disabled by the library state and the enrolled user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Idles the main looper after setup so work posted during creation is done, then finds the
     * fragment by its tag; null comes back if no fragment carries that tag.
     */
    private static SettingsFragment open() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("SettingsFragment");
    }

    @After
    public void forgetTheServiceAndToken() {
        System.clearProperty(StandInSettings.PROPERTY);
        MAMComponents.get(MAMEnrollmentManager.class).updateToken(null, null, null, null);
    }

    @Test
    public void signedOutHidesLogoutAndDisablesSendLogs() {
        SettingsFragment settings = open();
        // The about summary is the bridge version with build number 1.
        assertEquals("3.7.1.1", settings.findPreference("about").getSummary());
        // With nobody signed in, the logout, feedback and developer entries are removed rather
        // than disabled, so findPreference returns null for each.
        assertNull(settings.findPreference("logout"));
        assertNull(settings.findPreference("send_feedback"));
        assertNull(settings.findPreference("developer_options"));
        Preference sendLogs = settings.findPreference("send_logs");
        assertFalse(sendLogs.isEnabled());
        assertEquals("Sign in first", sendLogs.getSummary());
    }

    @Test
    public void enrolledUserCanLogOutAndSeeThePolicy() throws Exception {
        File service = File.createTempFile("service", ".properties");
        try (Writer out = new FileWriter(service)) {
            // save.LOCAL=false is the only save setting given; the policy summary below shows
            // Local as false and every other location as true.
            out.write("account=user@example.com\nsave.LOCAL=false\n");
        }
        System.setProperty(StandInSettings.PROPERTY, service.getPath());
        MAMEnrollmentManager enrollment = MAMComponents.get(MAMEnrollmentManager.class);
        enrollment.updateToken("user@example.com", "aad", "resource", "token");
        enrollment.registerAccountForMAM("user@example.com", "aad", "tenant");
        shadowOf(Looper.getMainLooper()).idle();

        SettingsFragment settings = open();
        Preference logout = settings.findPreference("logout");
        // Calls the click listener directly instead of going through a view click.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        Intent started = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), started.getComponent().getClassName());
        // The signed-in account reaches LogoutActivity as the primary_user extra.
        assertEquals("user@example.com", started.getStringExtra("primary_user"));

        Preference policy = settings.findPreference("intune_policy");
        policy.getOnPreferenceClickListener().onPreferenceClick(policy);
        assertEquals("OneDrive: true\nSharePoint: true\nBox: true\nDropbox: true\nGoogle Drive: true\n"
                + "Local: false\nOther: true", policy.getSummary());
    }
}
