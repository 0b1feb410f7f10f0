/*
 * Runs one device from a first start, where sign-in and activation go through the peer, to a
 * second MainActivity start over the same app data. PeerDevice holds the peer, whose events log
 * records what it was asked. runUntil returns whether its condition came true within the given
 * bound.
 */
package peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.intune.bridge.EulaFragment;
import com.garrobex.intune.bridge.MainActivity;
import com.garrobex.intune.bridge.R;

import android.widget.TextView;

import java.io.File;

import launch.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, then activation with the peer as CSR delegate reaches READY; the EULA shows. A later
 * start signs in silently and stays READY, with no delegate needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationThroughPeerTest {

    @Test
    public void peerSignsTheCsrAndTheAppIsReady() throws Exception {
        PeerDevice device = new PeerDevice("com.example.securemail");
        MainActivity activity = device.signIn();
        assertTrue(device.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof EulaFragment, 5));
        // Exactly one CSR with this subject reached the peer, so the delegate signed once.
        assertEquals(1, device.peer.events.stream().filter(e -> e.startsWith("CSR CN=user@example.com,OU=Unit,O=Org")).count());

        activity.findViewById(R.id.accept).performClick();
        // Removing the service directory file leaves an empty directory, so the later start has no
        // peer to use as delegate. delete returns true only if the file existed.
        assertTrue(new File(activity.getDataDir(), "service_directory.json").delete());
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this lets the later start run for the whole bound. The
        // result is ignored.
        device.runUntil(() -> false, 2);
        assertEquals(later.getString(R.string.ready), ((TextView) later.findViewById(R.id.status)).getText().toString());
    }
}
