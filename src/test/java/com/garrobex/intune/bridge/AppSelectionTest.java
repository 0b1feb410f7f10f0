/*
 * Tests the grid of apps offered to open a file received through FileTransferProvider. Each test
 * registers viewer activities for the DOCX MIME type with the shadow package manager. It then puts
 * a file in the provider in the READY_TO_SEND state and starts MainActivity, which picks the file
 * up. The grid keeps only allowed viewer packages, and a tap starts the chosen viewer with a
 * content URI. The file name survives a saved-state recreate, and a file type no viewer handles
 * brings up a message dialog. The last started screen's controller is kept so it is destroyed
 * after each test.
 */
package com.garrobex.intune.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrobex.intune.bridge.file_transfer.FileTransferProvider;
import com.garrobex.intune.bridge.utils.MessageDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;

/** The "open with" grid for a received file. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectionTest {
    /**
     * The one MIME type every registered viewer declares; a file of any other type, such as .txt,
     * matches none of them.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * Registers an activity named package + ".Viewer" with a VIEW/DEFAULT filter for DOCX, so the
     * package manager resolves DOCX view intents to it. It returns the component so tests can
     * compare the started intent against it.
     */
    private static ComponentName installViewer(String packageName) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(DOCX);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType only throws for a malformed type; rethrowing as AssertionError keeps the
            // helper free of a throws clause.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(viewer, filter);
        return viewer;
    }

    /**
     * Set by receive and destroyed after each test; the restore test swaps in the recreated screen
     * so that one is the one destroyed.
     */
    private ActivityController<MainActivity> screen;

    /** A received file waits in the provider until the main screen picks it up. */
    private MainActivity receive(String name) throws Exception {
        // The provider hands over a real file, so a small one is written under filesDir.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("text");
        }
        // The provider must hold the file and READY_TO_SEND before the activity is built. setup
        // runs create, start and resume, and the idle then runs the posted work that reads the
        // provider.
        FileTransferProvider.getInstance().setReceivedFile(file);
        FileTransferProvider.getInstance().setState(FileTransferProvider.TransferState.READY_TO_SEND);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @After
    public void destroy() {
        screen.destroy();
    }

    @Test
    public void gridListsOnlyAllowedAppsAndTheTapHandsTheFileOver() throws Exception {
        // Two packages handle DOCX, but the grid count of 1 shows only the first package is
        // allowed through.
        ComponentName word = installViewer("com.microsoft.office.word");
        installViewer("org.example.viewer");
        MainActivity activity = receive("Report.docx");

        RecyclerView grid = activity.findViewById(R.id.application_list);
        assertEquals(1, grid.getAdapter().getItemCount());
        // RecyclerView creates no child views until it is measured and laid out; without these
        // calls getChildAt(0) would be null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();

        // The tap starts the viewer component directly, with a URI under the provider authority's
        // files path ending in the file name.
        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals(word, handedOver.getComponent());
        assertEquals("content://com.garrobex.intune.bridge.provider/files/Report.docx",
                handedOver.getData().toString());
    }

    @Test
    public void gridRestoredAfterTheProcessWasKilledShowsTheFile() throws Exception {
        installViewer("com.microsoft.office.word");
        receive("Report.docx");
        Bundle saved = new Bundle();
        // Saves state through the normal pause and stop order, then builds a fresh activity from
        // that bundle alone.
        screen.pause().stop().saveInstanceState(saved).destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup(saved);
        // The name comes back from the saved bundle; receive is not called again.
        assertEquals("Report.docx", ((TextView) screen.get().findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void noAppForTheFileShowsAMessage() throws Exception {
        installViewer("com.microsoft.office.word");
        // No registered viewer takes .txt, so a MessageDialogFragment tagged with its simple class
        // name is added instead of a grid.
        MainActivity activity = receive("notes.txt");
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getSimpleName()));
    }
}
