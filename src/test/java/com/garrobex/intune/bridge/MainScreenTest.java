/*
 * Checks how MainActivity's status line and fragments follow states from the shared
 * AppKineticsBridgeManager. Tests feed states straight into the manager and idle the main looper
 * so the screen updates. Every started screen is kept and destroyed after the test, so none keeps
 * listening into the next test. The EULA test shows that the first Ready state brings up
 * EulaFragment. Back closes the screen without saving a choice, while accepting saves it, opens
 * the tutorial list with a reminder, and shows MainFragment.
 */
package com.garrobex.intune.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState;

import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager;
import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.garrobex.intune.bridge.tutorial.TutorialListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Main screen status and the EULA. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Controllers of every screen a test starts; the EULA test starts two.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * setup drives create through resume, and the idle runs posted work so the initial status is
     * in place before returning.
     */
    private MainActivity start() {
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return started.get(started.size() - 1).get();
    }

    /** The bridge manager outlives a test; destroyed screens stop listening to it. */
    @After
    public void destroy() {
        for (ActivityController<MainActivity> controller : started) {
            controller.destroy();
        }
    }

    /**
     * Calls the manager's state callback directly, without the library; the idle delivers the
     * update to the listening screens.
     */
    private static void libraryReports(BBDAppKineticsLibraryState state) {
        AppKineticsBridgeManager.getInstance().onAppKineticsBridgeState(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusTextFollowsBridgeStates() {
        MainActivity activity = start();
        TextView status = activity.findViewById(R.id.status);
        // Each progress state has its own text. An error such as NetworkFailure drops back to the
        // login prompt, and Ready then shows ready.
        assertEquals(activity.getString(R.string.login_required_to_edit), status.getText().toString());

        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_RequestingActivationDelegate);
        assertEquals(activity.getString(R.string.still_working_on_it), status.getText().toString());
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_RequestingCertificate);
        assertEquals(activity.getString(R.string.almost_ready), status.getText().toString());
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_RegisteringServices);
        assertEquals(activity.getString(R.string.finishing_up), status.getText().toString());
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Error_NetworkFailure);
        assertEquals(activity.getString(R.string.login_required_to_edit), status.getText().toString());
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready);
        assertEquals(activity.getString(R.string.ready), status.getText().toString());
    }

    @Test
    public void eulaOnFirstReadyAcceptOpensTutorialsAndBackCloses() {
        MainActivity first = start();
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready);
        // Before acceptance, Ready puts EulaFragment in frame_layout instead of MainFragment.
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof EulaFragment);
        // Back on the EULA finishes the activity; the second screen seeing the EULA again shows
        // the refusal was not saved.
        first.onBackPressed();
        assertTrue(first.isFinishing());

        MainActivity second = start();
        libraryReports(BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready);
        // Accept saves the flag through PrefsHelper, starts TutorialListActivity with
        // SHOW_REMINDER true, and swaps MainFragment into frame_layout.
        second.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefsHelper.isEulaAccepted(second));
        Intent tutorials = shadowOf(second).getNextStartedActivity();
        assertEquals(TutorialListActivity.class.getName(), tutorials.getComponent().getClassName());
        assertTrue(tutorials.getBooleanExtra("SHOW_REMINDER", false));
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainFragment);
    }
}
