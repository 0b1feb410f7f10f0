/*
 * Starts TutorialActivity under Robolectric with the TRANSFER_FILE_FROM_WORK tutorial and clicks
 * its buttons. Next moves the pager forward; on the last page it reads Done, Skip is hidden and
 * the next click finishes the activity. Skip either finishes at once or, when the reminder extra
 * is true, first shows an alert whose positive button finishes the activity.
 */
package com.garrobex.intune.bridge.tutorial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.intune.bridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial pager's Skip / Next / Done and the reminder dialog. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Both extras are set on every start; showReminder alone decides whether Skip shows the
     * reminder.
     */
    private static TutorialActivity start(boolean showReminder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra(TutorialActivity.EXTRA_TUTORIAL_TYPE, TutorialType.TRANSFER_FILE_FROM_WORK)
                .putExtra(TutorialActivity.EXTRA_SHOW_REMINDER, showReminder);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    @Test
    public void nextWalksTheFivePagesThenDoneFinishes() {
        TutorialActivity activity = start(false);
        Button skip = activity.findViewById(R.id.skip);
        Button next = activity.findViewById(R.id.next);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Next", next.getText().toString());
        // Four clicks move from page 0 to page 4, the fifth and last page. A fifth click here
        // would already finish the activity, as the click after the checks shows.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // INVISIBLE rather than GONE, so Skip keeps its space in the layout.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertEquals("Done", next.getText().toString());
        assertFalse(activity.isFinishing());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipFinishesAtOnceWithoutReminder() {
        TutorialActivity activity = start(false);
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipWithReminderShowsItAndOkFinishes() {
        TutorialActivity activity = start(true);
        activity.findViewById(R.id.skip).performClick();
        // Idles the main looper so the work posted by the click runs before the dialog is fetched
        // and the activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tutorial_reminder),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled again so the work posted by the OK click runs before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
