/*
 * Covers both ways a file shared into FileActivity goes back to the peer. A file the peer sent for
 * editing, shared again under the same name, goes to the save-edited-file service. A file with a
 * new name brings up a menu, and its Send email entry sends the file to the send-email service.
 * The peer's received list grows by one per step, so the assertions read it by index in that
 * order.
 */
package peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrobex.intune.bridge.MainActivity;
import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.file_transfer.FileActivity;
import com.garrobex.intune.bridge.file_transfer.ShareMenuTest;

import launch.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An edited file goes back to the peer it came from; a new file gets the share menu and goes to the chosen service. */
@RunWith(RobolectricTestRunner.class)
public class FileToPeerTest {
    /**
     * Authority under which ShareMenuTest.SharedFiles is registered; share builds its content URIs
     * from it.
     */
    private static final String OFFICE_FILES = "com.microsoft.office.word.fileprovider";

    /**
     * Writes text to a cache file called name. It then starts FileActivity with an ACTION_SEND
     * whose clip data holds the content URI of that name under OFFICE_FILES.
     */
    private static FileActivity share(MainActivity context, String name, String text) throws Exception {
        Files.write(new File(context.getCacheDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setClipData(ClipData.newRawUri("", Uri.parse("content://" + OFFICE_FILES + "/" + name)));
        return Robolectric.buildActivity(FileActivity.class, send).setup().get();
    }

    @Test
    public void editedFileGoesBackAndNewFileToTheChosenService() throws Exception {
        PeerDevice device = new PeerDevice("com.example.securemail");
        MainActivity main = device.signIn();
        Robolectric.setupContentProvider(ShareMenuTest.SharedFiles.class, OFFICE_FILES);
        File report = new File(main.getCacheDir(), "Report.docx");
        Files.write(report.toPath(), "draft".getBytes(StandardCharsets.UTF_8));
        // Sending Report.docx through the edit-file service is what the later share of the same
        // name is matched against, sending it to save-edited-file.
        device.peer.sendFile(report, "com.solmetro.gdservice.edit-file", "editFile");
        assertTrue(device.runUntil(() -> device.peer.events.contains("FRONT_RESP"), 20));

        FileActivity edited = share(main, "Report.docx", "edited");
        assertTrue(device.runUntil(() -> device.peer.received.size() == 1 && edited.isFinishing(), 20));
        assertEquals("com.solmetro.gdservice.save-edited-file", device.peer.received.get(0).service);
        assertEquals("edited", new String(device.peer.received.get(0).files.get("Report.docx"), StandardCharsets.UTF_8));

        FileActivity plan = share(main, "Plan.docx", "plan");
        RecyclerView menu = plan.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 1, 20));
        // Measured and laid out by hand so the RecyclerView creates its rows before they are
        // searched.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);
        // Keeps the last row titled Send email; if no row matches, mail stays null and the click
        // throws, failing the test.
        View mail = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            String title = ((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString();
            mail = "Send email".equals(title) ? menu.getChildAt(i) : mail;
        }
        mail.performClick();
        // The new file is the second request, so it sits at index 1.
        assertTrue(device.runUntil(() -> device.peer.received.size() == 2 && plan.isFinishing(), 20));
        assertEquals("com.solmetro.gfeservice.send-email", device.peer.received.get(1).service);
        assertEquals("plan", new String(device.peer.received.get(1).files.get("Plan.docx"), StandardCharsets.UTF_8));
    }
}
