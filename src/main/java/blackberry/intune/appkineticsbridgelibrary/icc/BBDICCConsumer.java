/*
 * A singleton for the client end of ICC. sendTo forwards a request to the IccConnection given to
 * setServicesClient, and the transport answers through the ReceiveListener methods. These either
 * relay to the volatile GDServiceClientListener or move attachment bytes through writeChunk and
 * readChunk. Those two keep one open stream per path in a static map shared with BBDICCProvider.
 * The package-private helpers let the provider side run the same handshake, payload and chunk
 * code.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.os.Bundle;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.ndkproxy.GDLog;

import app.context.ContextHolder;
import app.device.compat.GrowableByteBuffer;
import icc.IccConnection;
import icc.IccException;
import icc.IccController;
import icc.IntHolder;
import icc.ReceiveListener;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client side of ICC: sends service requests through the ICC connection and hands replies,
 * attachments and sent notices to the app's GDServiceClientListener. Attachments are container
 * files, read and written in the chunks the transport asks for.
 */
public class BBDICCConsumer implements ReceiveListener {

    private static final String TAG = "BBDICCConsumer";
    private static BBDICCConsumer _instance;

    /** Attachment streams in progress, by container path. Shared with BBDICCProvider. */
    private static final Map<String, Closeable> transfers = new HashMap<>();

    private IccConnection _client;
    /**
     * Each callback copies it into a local before the null check, so a concurrent
     * setListener(null) cannot slip in between the check and the call.
     */
    private volatile GDServiceClientListener _listener;

    public static synchronized BBDICCConsumer getInstance() {
        if (_instance == null) {
            _instance = new BBDICCConsumer();
        }
        return _instance;
    }

    /** Drops attachment transfers left from an earlier session. */
    public void init() {
        // Takes the same lock as the chunk methods; because the map is shared, open provider
        // transfers are closed here too.
        synchronized (transfers) {
            for (Closeable stream : transfers.values()) {
                closeQuietly(stream);
            }
            transfers.clear();
        }
    }

    public void setServicesClient(IccConnection connection) {
        _client = connection;
    }

    public void setListener(GDServiceClientListener listener) {
        _listener = listener;
    }

    public String sendTo(String application, String serviceId, String version, String method, Bundle payload,
                         String[] attachments, IccController.ForegroundPreference preference) throws IccException {
        // A null connection means setServicesClient has not been called, or was given null.
        if (_client == null) {
            throw new IccException(IccException.ErrorCode.SERVICES_NULL_CONNECTION);
        }
        // Returns the id that sendCommand gives, which GDServiceClient passes back to the app as
        // the request id.
        return _client.sendCommand(application, serviceId, version, method, payload, attachments, preference);
    }

    // -----------------------------------------------------------------------
    // Helpers shared with BBDICCProvider
    // -----------------------------------------------------------------------

    /** This app's identity for the ICC handshake: its package name. */
    static boolean fillCertificate(GrowableByteBuffer certificate) {
        if (certificate != null) {
            byte[] id = ContextHolder.getInstance().getContext().getPackageName().getBytes(StandardCharsets.UTF_8);
            certificate.write(id, 0, id.length);
        }
        // Returns true in every case, including a null buffer, where nothing is written.
        return true;
    }

    /** The payload of a received bundle; an error bundle becomes a GDServiceException. */
    static Object payload(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // A type key of GDBundleTypeError turns the message entry into the exception's text; a
        // missing message gives the text "null" through String.valueOf.
        if ("GDBundleTypeError".equals(bundle.get("GDServicesBundleTypeKey"))) {
            return new GDServiceException(String.valueOf(bundle.get("GDServicesErrorMessageKey")));
        }
        // Any other bundle yields its GDBundlePayLoad entry, the key GDServiceClientImpl.sendTo
        // writes, or null when that entry is absent.
        return bundle.get("GDBundlePayLoad");
    }

    /** Appends a received chunk to the container file; the first chunk creates the file. */
    static boolean writeChunk(byte[] data, int count, String path, boolean done) {
        // One lock over the whole map makes each chunk's lookup, write and removal atomic against
        // other transfers and against init().
        synchronized (transfers) {
            try {
                // If the path is open for reading, the map holds an input stream, so the cast
                // throws ClassCastException: that stream is closed and false is returned.
                FileOutputStream out = (FileOutputStream) transfers.get(path);
                if (out == null) {
                    out = new FileOutputStream(new File(path));
                    transfers.put(path, out);
                }
                // count is clamped to the array: count 5000 with a 4096-byte array writes 4096
                // bytes.
                out.write(data, 0, Math.min(count, data.length));
                if (done) {
                    // The last chunk closes the stream and frees the path, so a later transfer to
                    // the same path opens a fresh stream.
                    transfers.remove(path).close();
                }
                return true;
            } catch (IOException | ClassCastException e) {
                GDLog.DBGPRINTF(12, TAG, "writeChunk " + path + ": " + e + "\n");
                // On failure, the path's stream is removed and closed, so the next chunk for it
                // opens a new stream.
                closeQuietly(transfers.remove(path));
                return false;
            }
        }
    }

    /**
     * Fills the buffer with the next chunk of a container file: length gets the bytes filled (0 at
     * the end), size the file's length.
     */
    static boolean readChunk(byte[] buffer, IntHolder length, String path, IntHolder size) {
        synchronized (transfers) {
            try {
                FileInputStream in = (FileInputStream) transfers.get(path);
                if (in == null) {
                    File file = new File(path);
                    in = new FileInputStream(file);
                    transfers.put(path, in);
                    // Only the call that opens the file reports size, so size is set once per
                    // transfer and later calls leave it untouched.
                    if (size != null) {
                        size.setValue((int) file.length());
                    }
                }
                // A positive requested length is capped by the buffer. With a 4096-byte buffer,
                // 1000 reads up to 1000 bytes, 10000 reads up to 4096, and 0 or less reads up to
                // 4096.
                int wanted = length.getValue() > 0 ? Math.min(length.getValue(), buffer.length) : buffer.length;
                int read = in.read(buffer, 0, wanted);
                length.setValue(Math.max(read, 0));
                // read gives -1 at end of file, which is reported as length 0. The stream is then
                // closed and the path freed, and true is still returned, so length 0 marks the
                // end.
                if (read <= 0) {
                    transfers.remove(path).close();
                }
                return true;
            } catch (IOException | ClassCastException e) {
                GDLog.DBGPRINTF(12, TAG, "readChunk " + path + ": " + e + "\n");
                closeQuietly(transfers.remove(path));
                return false;
            }
        }
    }

    /**
     * Used on cleanup paths where there is nothing left to undo if close fails, so the IOException
     * is swallowed.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // ReceiveListener
    // -----------------------------------------------------------------------

    /** No enterprise user number is known here, so stream push is declined and CON_REQ used. */
    @Override
    public boolean verifyEnterpriseUserNumber(byte[] certificate) {
        return false;
    }

    @Override
    public boolean onReceiveAttachmentData(byte[] data, int count, String path, boolean done, String requestId) {
        // Consumer and provider both land in the same writeChunk, so received attachments are
        // handled the same way on either side.
        return writeChunk(data, count, path, done);
    }

    @Override
    public void onReceivingAttachments(String application, int count, String requestId) {
        GDServiceClientListener listener = _listener;
        if (listener != null) {
            listener.onReceivingAttachments(application, count, requestId);
        }
    }

    @Override
    public boolean onReadyToSendAttachmentData(byte[] buffer, IntHolder length, String path, IntHolder size,
                                               boolean done, String requestId) {
        return readChunk(buffer, length, path, size);
    }

    @Override
    public void onReceivingAttachmentFile(String application, String path, long size, String requestId) {
        GDServiceClientListener listener = _listener;
        if (listener != null) {
            listener.onReceivingAttachmentFile(application, path, size, requestId);
        }
    }

    @Override
    public boolean onReadyToConnect(String application, GrowableByteBuffer certificate, GrowableByteBuffer key,
                                    GrowableByteBuffer hash, IntHolder enterpriseUserNumber) {
        // Only the certificate buffer is filled; key, hash and enterpriseUserNumber are left as
        // the transport passed them.
        return fillCertificate(certificate);
    }

    @Override
    public void onReceiveMessage(String application, Bundle payload, String[] attachments, String requestId) {
        GDServiceClientListener listener = _listener;
        if (listener != null) {
            // payload() unwraps the bundle, so the listener sees the sent object, a
            // GDServiceException for an error bundle, or null.
            listener.onReceiveMessage(application, payload(payload), attachments, requestId);
        }
    }

    @Override
    public boolean onConnected(String application, byte[] peerCertificate, byte[] expectedCertificate,
                               boolean enterpriseUserMatch) {
        // Returns true whatever the certificates and the match flag hold.
        return true;
    }

    @Override
    public void onMessageSent(String application, String requestId, String[] attachments) {
        GDServiceClientListener listener = _listener;
        if (listener != null) {
            listener.onMessageSent(application, requestId, attachments);
        }
    }

    /** The error itself reaches the listener as an error reply (IccManager.sendLocalIccErrorMessage). */
    @Override
    public void onConnectionError(String application, int code, String description, String requestId) {
        GDLog.DBGPRINTF(12, TAG, "onConnectionError " + application + " " + code + " " + description + "\n");
    }
}
