/*
 * Feeds the ICC controller an ACT_REQ intent shaped like a peer's, then polls the started
 * activities for the reply, which must be an ACT_RESP to the requesting package with code 503. A
 * separate test checks that ServerConfig.fromMap leaves sequenceNumberKey at -1 when the map holds
 * a Long.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.activation.ServerConfig;
import app.context.ContextHolder;
import app.icc.control.IccControllerImpl;
import icc.IccIntents;
import icc.IccMessage;
import icc.MessageType;
import icc.ProtocolVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A peer's ACT_REQ, with no activation delegation listener registered, is answered with 503. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivationRequestTest {

    @Test
    public void activationRequestIsAnsweredUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(app);
        // The constructor argument is a callback that ignores every request it gets.
        IccControllerImpl controller = new IccControllerImpl(request -> { });
        controller.isTrusted("com.peer"); // waits until the ICC engine is up

        Map<String, Object> request = new HashMap<>();
        // serverPublic carries a newly generated public key from a fresh container.
        request.put("serverPublic", new GTContainerCrypto().getPublicKey());
        request.put("appID", "com.peer.app");
        request.put("appLocalAddress", "com.peer.app");
        request.put("nonce", "n1");
        request.put("requestId", "r1");
        // The URL names com.peer.Svc, scheme suffix sc2 and version 2.6. The three extras fill the
        // fields that parseReceivedIntent returns as destination, action and payload.
        Intent actReq = IccIntents.createIccCommandIntent()
                .setData(Uri.parse(IccIntents.buildIccUrl("com.peer.Svc", "sc2", MessageType.ACT_REQ, ProtocolVersion.V2_6, request)))
                .putExtra(Intent.EXTRA_TITLE, "com.peer.Svc").putExtra(Intent.EXTRA_CC, "com.peer")
                .putExtra(Intent.EXTRA_BCC, "com.peer.Svc");
        // The intent is handed to the controller here, but the call below is what moves it on.
        controller.shouldForward(actReq, true, null);
        controller.processPendingRequests(); // Ready: the held intent goes to the engine

        Intent answer = null;
        // The reply comes from another thread, so started activities are polled every 50 ms for up
        // to 10 seconds of wall time.
        for (long end = System.currentTimeMillis() + 10000; answer == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            answer = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no answer to the ACT_REQ", answer);
        // The answer must be addressed to the package that sent the request.
        assertEquals("com.peer", answer.getComponent().getPackageName());
        // Parses the reply's URL back into a message; null means the sender is taken from the
        // extras, not from a PendingIntent.
        IccMessage reply = IccIntents.buildReceivedIntent(answer, null);
        assertEquals(MessageType.ACT_RESP, reply.getCommandType());
        assertEquals(503, reply.getAnnotations().get("code"));
    }

    @Test
    public void sequenceNumberOfAnotherTypeLeavesMinusOne() {
        // The value is a Long 5, not the type fromMap accepts, so the field keeps -1.
        assertEquals(-1, ServerConfig.fromMap(Collections.singletonMap("sequenceNumberKey", 5L)).sequenceNumberKey);
    }
}
