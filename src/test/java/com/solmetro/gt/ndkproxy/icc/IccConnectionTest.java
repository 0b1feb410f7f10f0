/*
 * Opens a server IccConnection on a local port and connects a client IccConnection to it, with
 * both sides' callbacks set on one IccManager. When asked, each side writes its certificate, and
 * each onConnected counts down connected. The client then sends a JSON request with one
 * attachment. The attachment's bytes come from FILE through onReadyToSendAttachmentData and are
 * collected on the server through onReceiveAttachmentData, while onReceiveMessage records the
 * method, payload, names and id. A reply sent through the manager must reach the client with the
 * same request id. Callbacks run on connection threads, so the test reads their fields only after
 * the matching latch opens, which also makes their writes visible.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import app.device.compat.GrowableByteBuffer;
import icc.IccController.ForegroundPreference;
import icc.IntHolder;
import icc.ReceiveCallbacks;
import icc.ReceiveListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A client and a server IccConnection on localhost: certificate check on connect, then a request
 * with an attachment and its reply, all through IccManager's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IccConnectionTest {
    private static final byte[] CLIENT_CERT = "client certificate".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SERVER_CERT = "server certificate".getBytes(StandardCharsets.UTF_8);
    /**
     * The buffer is filled with 7s and ends in a 9 before use, so a transfer that loses the last
     * byte fails the comparison.
     */
    private static final byte[] FILE = new byte[20000];

    /**
     * Counts to two: one onConnected call from each side.
     */
    private final CountDownLatch connected = new CountDownLatch(2);
    private final CountDownLatch requestReceived = new CountDownLatch(1);
    private final CountDownLatch replyReceived = new CountDownLatch(1);
    /**
     * Gathers every attachment chunk the server receives, in arrival order.
     */
    private final ByteArrayOutputStream receivedFile = new ByteArrayOutputStream();
    /**
     * Set on connection threads; read only after the matching latch has been awaited.
     */
    private String[] requestAttachments;
    private Bundle request;
    private String requestMethod;
    private String requestId;
    private Bundle reply;
    private String replyId;

    @Test
    public void requestWithAttachmentAndReplyGoThroughTheSocket() throws Exception {
        Arrays.fill(FILE, (byte) 7);
        FILE[FILE.length - 1] = 9;
        // Both listeners are assigned before any connection exists, so no callback can find them
        // unset.
        IccManager manager = IccManager.createInstance(null);
        manager._serviceClientListener = new Client();
        manager._serviceListener = new Server();
        try {
            // The boolean is false here and true for the client below, matching the roles this
            // test gives the two connections.
            IccConnection server = manager.createAndAddConnection("com.peer", false);
            server.setReplyData("com.peer", "com.peer", "com.peer.Activity");
            server.clientCert = CLIENT_CERT;
            server.serverCert = SERVER_CERT;
            assertTrue(server.createServer());

            // The client's name is the peer package joined to the ICC service class name.
            IccConnection client = new IccConnection("com.peer.com.solmetro.gd.service.GDIccService", manager, true);
            // Connect and the serverCert assignment both run under the manager's monitor, so any
            // callback that locks the manager waits until both are done.
            synchronized (manager) {
                assertTrue(client.connect(server.getPort()));
                // As processConResp does: the expected certificate is stored after connect returns.
                client.serverCert = SERVER_CERT;
            }
            // Each wait is capped at ten seconds, so a lost callback fails the test instead of
            // hanging it.
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            assertTrue(client.isSocketConnected() && server.isSocketConnected());

            // Request id com.peer_svc_1, service svc.id, version 1.0.0, method transferFile and
            // payload hello; the server-side assertions check each of them.
            JSONObject json = IccJsonCommandProcessor.constructICCRequestJson("com.peer_svc_1", "svc.id", "1.0.0", "transferFile", "hello");
            // The path only names the attachment; its bytes come from the client's
            // onReadyToSendAttachmentData. A return of 0 is what the test accepts as sent.
            assertEquals(0, client.send(json, new String[] {"/docs/report.txt"}));
            assertTrue(requestReceived.await(10, TimeUnit.SECONDS));
            assertEquals("transferFile", requestMethod);
            assertEquals("hello", request.get("GDBundlePayLoad"));
            assertEquals("com.peer_svc_1", requestId);
            assertEquals(1, requestAttachments.length);
            // Only the file-name ending is checked, because the receiving side may put the file
            // under a directory of its own.
            assertTrue(requestAttachments[0], requestAttachments[0].endsWith("/report.txt"));
            // Byte-for-byte comparison of all 20000 bytes.
            assertArrayEquals(FILE, receivedFile.toByteArray());

            Bundle response = new Bundle();
            response.putString("GDBundlePayLoad", "done");
            // The reply is addressed by peer name and carries the id the server received, which is
            // how the client ties it to its request.
            manager.sendReplyTo("com.peer", response, ForegroundPreference.NoForegroundPreference, null, requestId);
            assertTrue(replyReceived.await(10, TimeUnit.SECONDS));
            assertEquals("done", reply.get("GDBundlePayLoad"));
            assertEquals("com.peer_svc_1", replyId);
            client.close();
        } finally {
            // The static removal runs in finally, so com.peer is unregistered even when an
            // assertion fails part-way through.
            IccManager.removeConnection("com.peer");
        }
    }

    /**
     * Writes the whole certificate into the buffer the connection passes in and reports success.
     */
    private static boolean fill(GrowableByteBuffer buffer, byte[] certificate) {
        buffer.write(certificate, 0, certificate.length);
        return true;
    }

    private class Client implements ReceiveListener {
        /**
         * Created on the first chunk request, so the total size is set once and later calls keep
         * reading from where the stream stopped.
         */
        private ByteArrayInputStream source;

        @Override public boolean onReadyToConnect(String app, GrowableByteBuffer cert, GrowableByteBuffer key, GrowableByteBuffer hash, IntHolder eun) {
            return fill(cert, CLIENT_CERT);
        }
        @Override public boolean onConnected(String app, byte[] peer, byte[] expected, boolean match) {
            connected.countDown();
            return true;
        }
        @Override public boolean onReadyToSendAttachmentData(byte[] buffer, IntHolder length, String file, IntHolder size, boolean done, String id) {
            if (source == null) {
                source = new ByteArrayInputStream(FILE);
                size.setValue(FILE.length);
            }
            // read returns -1 at the end of the stream; clamping it to 0 reports an empty chunk
            // instead of a negative length.
            length.setValue(Math.max(source.read(buffer, 0, buffer.length), 0));
            return true;
        }
        @Override public void onReceiveMessage(String app, Bundle payload, String[] attachments, String id) {
            reply = payload;
            replyId = id;
            replyReceived.countDown();
        }
        /**
         * Accepts any certificate, so no enterprise user number check can stop the test.
         */
        @Override public boolean verifyEnterpriseUserNumber(byte[] cert) { return true; }
        @Override public boolean onReceiveAttachmentData(byte[] data, int count, String file, boolean done, String id) { return true; }
        @Override public void onReceivingAttachments(String app, int count, String id) { }
        @Override public void onReceivingAttachmentFile(String app, String file, long size, String id) { }
        @Override public void onMessageSent(String app, String id, String[] attachments) { }
        @Override public void onConnectionError(String app, int code, String message, String id) { }
    }

    private class Server implements ReceiveCallbacks {
        /**
         * The server answers a connection request with its own certificate.
         */
        @Override public boolean onReceivedConnectionRequest(String app, GrowableByteBuffer cert, GrowableByteBuffer key, GrowableByteBuffer hash, IntHolder eun) {
            return fill(cert, SERVER_CERT);
        }
        @Override public boolean onConnected(String app, byte[] peer, byte[] expected, boolean match) {
            connected.countDown();
            return true;
        }
        @Override public boolean onReceiveAttachmentData(byte[] data, int count, String file, boolean done, String id) {
            receivedFile.write(data, 0, count);
            return true;
        }
        @Override public void onReceiveMessage(String app, String service, String version, String method, Bundle payload, String[] attachments, String id) {
            requestMethod = method;
            request = payload;
            requestAttachments = attachments;
            requestId = id;
            requestReceived.countDown();
        }
        @Override public void onReceivingAttachments(String app, int count, String id) { }
        @Override public void onReceivingAttachmentFile(String app, String file, long size, String id) { }
        /**
         * The server never sends attachments, so it supplies no data.
         */
        @Override public boolean onReadyToSendAttachmentData(byte[] buffer, IntHolder length, String file, IntHolder size, boolean done, String id) { return false; }
        @Override public void onMessageSent(String app, String id, String[] attachments) { }
        @Override public void onConnectionError(String app, int code, String message, String id) { }
    }
}
