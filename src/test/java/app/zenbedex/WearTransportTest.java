/*
 * Tests the wear transport paths. A command to a wear address with no reachable device reports a
 * connection error through the client listener. An activation key from a peer makes the session
 * queue a command task to answer it. A connection request task built without a link key sends
 * nothing.
 */
package app.zenbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.context.ContextHolder;
import app.icc.control.IccControllerImpl;
import icc.IccConnection;
import icc.IccController;
import icc.MessageType;
import icc.ReceiveListener;

/** A request to a wear address, with no wearable reachable, ends in the connection error 500. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WearTransportTest {

    @Test
    public void wearRequestEndsInConnectionFailure() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        // A dynamic proxy implements every ReceiveListener method; it records only
        // onConnectionError and returns null from the rest.
        ReceiveListener listener = (ReceiveListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ReceiveListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onConnectionError")) {
                        // The four arguments joined by spaces in the order asserted below:
                        // address, status code, message and request id.
                        errors.add(args[0] + " " + args[1] + " " + args[2] + " " + args[3]);
                    }
                    return null;
                });
        // The controller is built with a callback that ignores its argument; only its session is
        // used.
        IccConnection session = new IccControllerImpl(request -> { }).getSession();
        session.setClientListener(listener);

        // sendCommand returns the request id at once, and the failure comes later through the
        // listener, hence the poll with a timeout.
        String requestId = session.sendCommand("!!GDWEAR!!com.peer", "com.peer.service", "1.0.0.0", "open",
                new Bundle(), null, IccController.ForegroundPreference.PreferPeerInForeground);

        assertEquals("!!GDWEAR!!com.peer 500 Failure Connecting to remote device " + requestId,
                errors.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void peerKeyIsAnsweredWithOwnKey() {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        List<Object> queued = new ArrayList<>();
        // The handler runs on the main looper and collects each message's obj, so the queued task
        // can be inspected after idling.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> queued.add(message.obj)));
        Map<String, Object> peerKey = new HashMap<>();
        // The peer's key fields: an activation message id of 0 and the sending node.
        peerKey.put("interd_activation_messID", 0);
        peerKey.put("interd_sending_node", "node1");

        new ActivationSession(messenger, null, ZenbeDexManager.getInstance(), false)
                .processSubContainerActivation("com.peer", "com.peer", "node0", peerKey);
        // Runs what the session posted to the main looper, so the list is filled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The first queued object must be a command task, the one carrying the answer to the peer.
        assertTrue(queued.get(0) instanceof ZenbeDexCommandTask);
    }

    @Test
    public void connectionRequestWithoutLinkKeyIsNotSent() {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Called for its side effect before the connection and task are built.
        ZenbeDexManager.getInstance();
        ZenbeDexConnection connection = new ZenbeDexConnection("com.peer", true);
        // The remote device is set but no link key is, which is the condition under test.
        connection.setRemoteDeviceID("node1");
        List<Integer> sent = new ArrayList<>();

        // run executes on the test thread, and the callback records every status it is given.
        new ZenbeDexCommandTask("!!GDWEAR!!com.peer", MessageType.INTER_DEVICE_CON_REQ, false, true, null, null, null,
                (type, status) -> sent.add(status), null, connection).run();

        // No recorded status means nothing was sent or reported.
        assertTrue(sent.isEmpty());
    }
}
