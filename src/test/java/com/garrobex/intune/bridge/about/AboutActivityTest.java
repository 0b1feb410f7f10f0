/*
 * Starts the About activity under Robolectric and compares the text of each version view with an
 * expected string. The bridge's own version is a fixed prefix joined to the build_number resource,
 * and the AppKinetics bridge library's version is read from its singleton at run time.
 */
package com.garrobex.intune.bridge.about;

import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;

import com.garrobex.intune.bridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The About screen shows the versions of the bridge and of what it is built on. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersions() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("3.7.1." + activity.getString(R.string.build_number), text(activity, R.id.bridge_version));
        assertEquals(BBDAppKineticsBridgeLibrary.getInstance().getVersion(), text(activity, R.id.app_kinetics_version));
        // Checked on its own because the equality above would also pass if both the view and the
        // library reported an empty version.
        assertFalse(text(activity, R.id.app_kinetics_version).isEmpty());
        assertEquals("2.0.0.8", text(activity, R.id.intune_emm_version));
        assertEquals("9.0.0", text(activity, R.id.intune_sdk_version));
        assertEquals("1.15.0", text(activity, R.id.adal_version));
    }

    /**
     * Looks the view up by id and casts it to TextView; an id that is not in the layout gives
     * null, so the test fails with a NullPointerException rather than an assertion message.
     */
    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
