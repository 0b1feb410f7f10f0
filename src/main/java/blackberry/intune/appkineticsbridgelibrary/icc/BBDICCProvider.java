/*
 * A singleton for the server end of ICC, the counterpart of BBDICCConsumer. The transport calls
 * these ReceiveCallbacks as requests arrive. Requests, attachment notices and sent notices go to
 * the volatile GDServiceListener that GDServiceImpl sets. Attachment bytes and the handshake
 * identity reuse the consumer's package-private helpers. setServicesServer keeps the
 * SessionCallbacks it is given.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.os.Bundle;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gd.ndkproxy.GDLog;

import app.device.compat.GrowableByteBuffer;
import icc.IntHolder;
import icc.ReceiveCallbacks;
import icc.SessionCallbacks;

/**
 * Server side of ICC: hands the requests of other apps, their attachments and the sent notices of
 * replies to the app's GDServiceListener. Replies go out through the session callbacks.
 */
public class BBDICCProvider implements ReceiveCallbacks {

    private static final String TAG = "BBDICCProvider";
    private static BBDICCProvider _instance;

    private SessionCallbacks _server;
    /**
     * Copied to a local in every callback, as in BBDICCConsumer, so a concurrent setListener(null)
     * cannot slip in between the check and the call.
     */
    private volatile GDServiceListener _listener;

    public static synchronized BBDICCProvider getInstance() {
        if (_instance == null) {
            _instance = new BBDICCProvider();
        }
        return _instance;
    }

    public void setServicesServer(SessionCallbacks server) {
        _server = server;
    }

    public void setListener(GDServiceListener listener) {
        _listener = listener;
    }

    @Override
    public boolean onReceiveAttachmentData(byte[] data, int count, String path, boolean done, String requestId) {
        // Uses the consumer's static stream map, so consumer and provider transfers to the same
        // path share one open stream.
        return BBDICCConsumer.writeChunk(data, count, path, done);
    }

    @Override
    public void onReceivingAttachments(String application, int count, String requestId) {
        GDServiceListener listener = _listener;
        if (listener != null) {
            listener.onReceivingAttachments(application, count, requestId);
        }
    }

    @Override
    public void onReceivingAttachmentFile(String application, String path, long size, String requestId) {
        GDServiceListener listener = _listener;
        if (listener != null) {
            listener.onReceivingAttachmentFile(application, path, size, requestId);
        }
    }

    @Override
    public boolean onReadyToSendAttachmentData(byte[] buffer, IntHolder length, String path, IntHolder size,
                                               boolean done, String requestId) {
        // Same read loop as the consumer side: length 0 together with true marks the end of the
        // file.
        return BBDICCConsumer.readChunk(buffer, length, path, size);
    }

    @Override
    public boolean onReceivedConnectionRequest(String application, GrowableByteBuffer certificate,
                                               GrowableByteBuffer key, GrowableByteBuffer hash,
                                               IntHolder enterpriseUserNumber) {
        // The handshake identity is the package name, as on the consumer side; key, hash and
        // enterpriseUserNumber are left untouched.
        return BBDICCConsumer.fillCertificate(certificate);
    }

    /** The arguments come as (application, service id, version, method, payload, attachments, request id). */
    @Override
    public void onReceiveMessage(String application, String service, String version, String method, Bundle payload,
                                 String[] attachments, String requestId) {
        GDServiceListener listener = _listener;
        // Unlike the client side, a request with no listener is logged with its service id before
        // it is dropped.
        if (listener == null) {
            GDLog.DBGPRINTF(13, TAG, "onReceiveMessage: no service listener, " + service + " dropped\n");
            return;
        }
        // payload() turns an error bundle into a GDServiceException and otherwise extracts the
        // GDBundlePayLoad entry.
        listener.onReceiveMessage(application, service, version, method, BBDICCConsumer.payload(payload),
                attachments, requestId);
    }

    @Override
    public boolean onConnected(String application, byte[] peerCertificate, byte[] expectedCertificate,
                               boolean enterpriseUserMatch) {
        // Returns true whatever the certificates and the match flag hold.
        return true;
    }

    @Override
    public void onMessageSent(String application, String requestId, String[] attachments) {
        GDServiceListener listener = _listener;
        if (listener != null) {
            listener.onMessageSent(application, requestId, attachments);
        }
    }

    @Override
    public void onConnectionError(String application, int code, String description, String requestId) {
        // Only logged; the error is not passed to the service listener.
        GDLog.DBGPRINTF(12, TAG, "onConnectionError " + application + " " + code + " " + requestId + "\n");
    }
}
