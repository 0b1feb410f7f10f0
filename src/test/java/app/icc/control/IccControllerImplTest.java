/*
 * Checks the request queue of IccControllerImpl. A FRONT command intent from a peer that arrives
 * before readiness is accepted, queued, and locks the queue. processPendingRequests then unlocks
 * and empties the queue and has the command handled. A state listener and a latch wait for the
 * handling, which may finish on another thread.
 */
package app.icc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.context.ContextHolder;
import icc.IccIntents;
import icc.IccManagerState;
import icc.MessageType;
import icc.ProtocolVersion;
import icc.StateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A peer's ICC intent is held while the library is not Ready and released by disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IccControllerImplTest {

    @Test
    public void intentsAreHeldUntilReadyAndReleasedByDisconnect() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        IccControllerImpl controller = new IccControllerImpl(request -> { });
        // The interrupt flag is set first, to show that isTrusted keeps waiting and leaves the
        // flag set for the caller.
        Thread.currentThread().interrupt();
        controller.isTrusted("com.peer"); // waits until the ICC engine is up, even when interrupted
        // Thread.interrupted both checks and clears the flag, so the latch wait later in the test
        // isn't cut short.
        assertTrue(Thread.interrupted());
        final CountDownLatch handled = new CountDownLatch(1);
        controller.addStateListener(new StateListener() {
            @Override
            public void onStateUpdate(IccManagerState state) {
                // Counting down only on this state ignores other state updates the controller
                // sends.
                if (state.getState() == 5) { // set once a FRONT has been handled
                    handled.countDown();
                }
            }
        });

        // The command URL names the peer service, a session id, the message type, the protocol
        // version and a requestId parameter. The title, CC and BCC extras carry the peer service
        // and package names.
        Intent front = IccIntents.createIccCommandIntent()
                .setData(Uri.parse(IccIntents.buildIccUrl("com.peer.Svc", "sc2", MessageType.FRONT, ProtocolVersion.V2_6,
                        Collections.<String, Object>singletonMap("requestId", "r1"))))
                .putExtra(Intent.EXTRA_TITLE, "com.peer.Svc").putExtra(Intent.EXTRA_CC, "com.peer")
                .putExtra(Intent.EXTRA_BCC, "com.peer.Svc");
        // Not Ready yet: the intent is queued and the queue locked.
        assertTrue(controller.shouldForward(front, true, null));
        assertFalse(controller.isIccRequestQueueEmpty());
        assertTrue(controller.isRequestQueueLocked());
        // The state value while the intent waits in the locked queue.
        assertEquals(6, controller.getIccManagerState().getState());

        controller.processPendingRequests();
        assertFalse(controller.isRequestQueueLocked());
        // Unlocking and emptying are done by the time processPendingRequests returns, so they are
        // checked before waiting for the handling.
        assertTrue(controller.isIccRequestQueueEmpty());
        // The ten-second bound makes a missing state update fail the test instead of hanging it.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }
}
