/*
 * Sends feedback twice. The first time no PeerDevice is set up, and the send click leads to a
 * dialog. The second time a peer device has signed in, the mail reaches the peer and the activity
 * finishes.
 */
package peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.feedback.FeedbackActivity;

import launch.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** With no secure mail app the dialog says so; with the peer, the feedback mail reaches its send-email service. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackThroughPeerTest {

    @Test
    public void feedbackMailReachesThePeer() throws Exception {
        FeedbackActivity alone = Robolectric.setupActivity(FeedbackActivity.class);
        alone.findViewById(R.id.send).performClick();
        // Runs the work the click posted to the main looper, so the dialog exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("No secure email app"));

        PeerDevice device = new PeerDevice("com.example.securemail");
        device.signIn();
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.message)).setText("The bridge works");
        feedback.findViewById(R.id.send).performClick();
        // Waits until the peer has recorded a request. Each entry in received carries that
        // request's service, method and params.
        assertTrue(device.runUntil(() -> !device.peer.received.isEmpty(), 20));
        SecurePeer.Received mail = device.peer.received.get(0);
        assertEquals("com.solmetro.gfeservice.send-email", mail.service);
        assertEquals("sendEmail", mail.method);
        // The params are checked through their string form, which must carry the typed message.
        assertTrue(String.valueOf(mail.params).contains("The bridge works"));
        assertTrue(feedback.isFinishing());
    }
}
