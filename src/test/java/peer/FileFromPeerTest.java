/*
 * Has the peer send a docx file to a signed-in device, then follows it to the app picker and to
 * the intent that opens it. A viewer activity is first registered with the shadow package manager,
 * so the picker has an app for the file's MIME type.
 */
package peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrobex.intune.bridge.MainActivity;
import com.garrobex.intune.bridge.R;

import launch.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A file the peer sends arrives, the "open with" grid opens and the chosen app gets the file through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class FileFromPeerTest {

    @Test
    public void fileFromThePeerOpensInTheChosenApp() throws Exception {
        PeerDevice device = new PeerDevice("com.example.securemail");
        MainActivity activity = device.signIn();
        activity.findViewById(R.id.accept).performClick();
        // Registers the viewer with a VIEW filter for the docx MIME type; without it no activity
        // would match the file's type.
        ComponentName word = new ComponentName("com.microsoft.office.word", "word.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(word);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(word, filter);

        File report = new File(activity.getCacheDir(), "Report.docx");
        Files.write(report.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
        device.peer.sendFile(report, SecurePeer.TRANSFER_FILE, "transferFile");
        // Waits until the picker grid is in the layout and the peer has logged FRONT_RESP.
        assertTrue(device.runUntil(() -> activity.findViewById(R.id.application_list) != null && device.peer.events.contains("FRONT_RESP"), 20));

        RecyclerView grid = activity.findViewById(R.id.application_list);
        // The grid is measured and laid out by hand at 1080 by 1920. Before layout the
        // RecyclerView has no child views, and getChildAt(0) would be null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        // Drains every started activity and keeps the last one aimed at the viewer component, so
        // starts of other activities before or after it do not matter.
        Intent handedOver = null;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            handedOver = word.equals(started.getComponent()) ? started : handedOver;
        }
        assertNotNull(handedOver);
        // The file is handed over as a content URI of the app's provider, under the files path
        // with its own name, with read permission granted.
        assertEquals("content://com.garrobex.intune.bridge.provider/files/Report.docx", handedOver.getData().toString());
        assertTrue((handedOver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes the peer sent were stored unchanged as Report.docx in the files directory.
        assertEquals("quarterly figures", new String(Files.readAllBytes(new File(activity.getFilesDir(), "Report.docx").toPath()), StandardCharsets.UTF_8));
    }
}
