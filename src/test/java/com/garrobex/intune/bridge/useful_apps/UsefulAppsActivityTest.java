/*
 * Registers a launchable Word activity with Robolectric's package manager, opens
 * UsefulAppsActivity and checks the list of useful apps. Rows for installed apps say Installed and
 * start the app's launcher activity on a tap. Rows for missing apps say Not installed and start a
 * market view intent for the package.
 */
package com.garrobex.intune.bridge.useful_apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrobex.intune.bridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Useful apps are shown as installed or not; a tap launches the app or opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class UsefulAppsActivityTest {
    @Test
    public void installedAppLaunchesAndMissingAppOpensTheStore() {
        ComponentName word = new ComponentName("com.microsoft.office.word", "com.microsoft.office.word.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(word);
        // The activity is given a MAIN and LAUNCHER filter so that it can be found as the
        // package's launch entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(word, launcher);

        UsefulAppsActivity activity = Robolectric.buildActivity(UsefulAppsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.useful_apps_fragment);
        // Five entries in the adapter. Rows are read by child position, so Word must be the third
        // and Excel the fourth, and both rows must have been laid out as children.
        assertEquals(5, list.getAdapter().getItemCount());
        View wordRow = list.getChildAt(2);
        View excelRow = list.getChildAt(3);
        assertEquals("Microsoft Word", ((TextView) wordRow.findViewById(R.id.title)).getText().toString());
        assertEquals("Installed", ((TextView) wordRow.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Not installed", ((TextView) excelRow.findViewById(R.id.subtitle)).getText().toString());

        wordRow.performClick();
        assertEquals(word, shadowOf(activity).getNextStartedActivity().getComponent());
        excelRow.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Excel is not registered, so its tap opens the market page built from its package name.
        assertEquals("market://details?id=com.microsoft.office.excel", store.getDataString());
    }
}
