/*
 * Carries JSON messages and file attachments between this app and one peer over a loopback TCP
 * socket. createServer and connect open the socket, then hand it to serve on a daemon thread; from
 * then on, that thread alone reads frames through receive and raises every listener callback. send
 * may run on any thread and writes a whole frame while holding the output stream's lock, which is
 * also the lock used for the certificate write. The volatile flags connected and closed are shared
 * by these threads: connected turns true after the certificate exchange, and close sets closed
 * exactly once, which stops the read loop. Every block on the wire is a four-byte length followed
 * by that many bytes.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.device.compat.GrowableByteBuffer;
import icc.IccComponentNames;
import icc.IntHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data link to one peer app: a socket on the loopback interface. The side that opens the
 * server (createServer) sends its port to the peer in CON_RESP or STREAM_PUSH; the other side
 * connects to it. Each side first sends its own certificate, taken from
 * IccManager.getCertKeyAndEun, and reads the peer's, which IccManager checks in
 * onServerConnected / onClientConnected. Then every message is one frame: the JSON text, the
 * number of attachments and, per attachment, its name, its size and its data in chunks.
 *
 * Connecting returns once the socket is open; the certificate exchange and every callback run on
 * this connection's own thread, so IccManager can store the expected certificate after connect
 * returns (the callbacks wait on the manager's lock). Attachment callbacks take the side of the
 * message: a request belongs to the client listener when sent and to the server listener when
 * received, a reply the other way round.
 */
final class IccConnection {
    private static final String TAG = "IccConnection";
    /**
     * Largest data block that sendAttachment writes and the size of its buffer; the receiving side
     * accepts a block of any non-negative length.
     */
    private static final int CHUNK_SIZE = 8192;
    /**
     * Minimum gap between two connection attempts accepted by checkAndSetConnectionTimestamp.
     */
    private static final long RECONNECT_INTERVAL_MS = 5000;
    /**
     * Returned by send on every failure; 0 means the frame went out whole.
     */
    private static final int SEND_ERROR = 500;

    /** Certificates of the client and the server end; the peer's one is checked on connect. */
    public byte[] clientCert;
    public byte[] serverCert;
    public String lastSentRequestID;

    private final String peerId;
    private final IccManager manager;
    private boolean isClient;
    private boolean enterpriseUserMatch;
    private String serviceBundleId;
    private String peerPkg;
    private String peerAct;
    /**
     * Starts at half of Long.MIN_VALUE so that now minus it cannot overflow: for any realistic now
     * the difference stays positive and far above 5000, so the first attempt always passes. With
     * Long.MIN_VALUE itself the subtraction would wrap to a negative number and the first attempt
     * would be refused.
     */
    private long lastConnectionAttempt = Long.MIN_VALUE / 2;

    /**
     * Set only by createServer; it stays null on the side that connects.
     */
    private ServerSocket serverSocket;
    /**
     * socket and out are both set in serve, so they stay null until the socket is handed to the
     * connection thread.
     */
    private Socket socket;
    private DataOutputStream out;
    private int port;
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * Replaced wholesale by every received message; it never holds files from two messages.
     */
    private String[] attachments = new String[0];

    IccConnection(String appName, IccManager manager, boolean isClient) {
        this.peerId = appName;
        this.manager = manager;
        this.isClient = isClient;
    }

    /**
     * Listens on an ephemeral loopback port for the peer; one connection is accepted. Nobody
     * connecting within IccManager.WAIT_TIMEOUT_MS closes this connection.
     */
    boolean createServer() {
        final ServerSocket listener;
        try {
            // Port 0 lets the system choose a free port, the backlog is 1 and the socket is bound
            // to loopback only, so only local apps can reach it.
            listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // accept then throws a SocketTimeoutException, which is an IOException, and that ends
            // in close below.
            listener.setSoTimeout((int) IccManager.WAIT_TIMEOUT_MS);
        } catch (IOException e) {
            GTLog.DBGPRINTF(12, TAG, "createServer() failed: " + e + "\n");
            return false;
        }
        // The lock lets close see the listening socket. Resetting closed allows a connection that
        // was closed earlier to be opened again.
        synchronized (this) {
            serverSocket = listener;
            port = listener.getLocalPort();
            isClient = false;
            closed = false;
        }
        start(new Runnable() {
            @Override
            public void run() {
                Socket accepted;
                try {
                    // Blocks on the connection thread, so createServer returns true before any
                    // peer has connected.
                    accepted = listener.accept();
                } catch (IOException e) {
                    GTLog.DBGPRINTF(13, TAG, "createServer() no peer connected: " + e + "\n");
                    close();
                    return;
                } finally {
                    // Runs on success and on failure alike, so one peer at most is ever accepted;
                    // the accepted socket stays open.
                    closeQuietly(listener);
                }
                serve(accepted);
            }
        });
        return true;
    }

    int getPort() {
        return port;
    }

    /**
     * Opens the socket to the peer's port; the certificate exchange and onClientConnected follow
     * on this connection's thread.
     */
    boolean connect(int port) {
        final Socket connecting = new Socket();
        try {
            // The connect itself waits at most WAIT_TIMEOUT_MS. On failure the unconnected socket
            // is closed and no thread is started.
            connecting.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), (int) IccManager.WAIT_TIMEOUT_MS);
        } catch (IOException e) {
            GTLog.DBGPRINTF(12, TAG, "connect(" + port + ") failed: " + e + "\n");
            closeQuietly(connecting);
            return false;
        }
        synchronized (this) {
            this.port = port;
            isClient = true;
            closed = false;
        }
        start(new Runnable() {
            @Override
            public void run() {
                serve(connecting);
            }
        });
        return true;
    }

    private void start(Runnable task) {
        Thread thread = new Thread(task, "ICC connection " + peerId);
        // A daemon thread does not keep the process alive while it blocks on a read.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Certificate exchange, then messages until the socket ends. The peer closing the socket just
     * closes this connection; any other failure is reported through onConnectionError.
     */
    private void serve(Socket peer) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(peer.getInputStream()));
            // Published under the lock so that close and send see the stream; send still refuses
            // to write until connected turns true below.
            synchronized (this) {
                socket = peer;
                out = new DataOutputStream(new BufferedOutputStream(peer.getOutputStream()));
            }
            GrowableByteBuffer certificate = new GrowableByteBuffer(1024);
            // isClient picks which certificate the manager supplies. Only the first buffer is read
            // back here.
            manager.getCertKeyAndEun(this, certificate, new GrowableByteBuffer(1024), new IntHolder(0), isClient);
            byte[] ownCertificate = certificate.toByteArray();
            // Same lock as in send, so a message cannot interleave with the certificate block.
            synchronized (out) {
                writeBlock(out, ownCertificate, ownCertificate.length);
                out.flush();
            }
            // Each side writes its certificate before reading, so the two sides never wait on each
            // other.
            byte[] peerCertificate = readBlock(in);
            // Set before the manager's check, so isSocketConnected is already true while the
            // callback runs. A rejected peer is then closed.
            connected = true;
            boolean accepted = isClient ? manager.onClientConnected(this, peerCertificate)
                    : manager.onServerConnected(this, peerCertificate);
            if (!accepted) {
                close();
                return;
            }
            // A close from another thread closes the socket, which makes the blocked read throw
            // and ends this loop.
            while (!closed) {
                receive(in);
            }
        } catch (EOFException e) {
            GTLog.DBGPRINTF(16, TAG, "peer closed " + peerId + "\n");
        } catch (IOException e) {
            // Once closed is set, the exception comes from this side's own close, so it is not
            // reported as an error.
            if (!closed) {
                manager.onConnectionError(this, isClient, e.toString());
            }
        } finally {
            close();
        }
    }

    private void receive(DataInputStream in) throws IOException {
        String json = new String(readBlock(in), StandardCharsets.UTF_8);
        JSONObject message = parse(json);
        // A message that carries a service ID is a request; a received request belongs to the
        // server listener, so clientSide is false. A reply gives true.
        boolean clientSide = !isRequest(message);
        String requestId = requestId(message);
        int count = in.readInt();
        String[] received = new String[count];
        if (count > 0) {
            manager.onReceivingAttachments(this, count, clientSide, requestId);
        }
        // One stamp serves all files of the message. getName drops any directory part the peer
        // sent, so "a/b/c.pdf" as file 0 becomes "/Inbox/<stamp>_0/c.pdf".
        long stamp = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            String name = "/Inbox/" + stamp + "_" + i + "/" + new File(in.readUTF()).getName();
            long size = in.readLong();
            received[i] = name;
            manager.onReceivingAttachmentFile(this, name, size, clientSide, requestId);
            // The chunk loop below would not run for an empty file, so a single empty chunk marked
            // last is delivered instead.
            if (size == 0) {
                manager.onReceiveAttachmentData(new byte[0], name, true, 0, clientSide, requestId);
            }
            // Reads blocks until their total reaches the announced size. For size 10000, blocks of
            // 8192 and 1808 bring done to 8192, then 10000; only the second is flagged last.
            for (long done = 0; done < size; ) {
                byte[] chunk = readBlock(in);
                done += chunk.length;
                manager.onReceiveAttachmentData(chunk, name, done >= size, chunk.length, clientSide, requestId);
            }
        }
        // Set before onReceiveMessage, so getAttachments called during that callback returns this
        // message's files.
        attachments = received;
        manager.onReceiveMessage(this, json);
    }

    /**
     * Writes one message with its attachments, whose data the listener supplies chunk by chunk.
     * Returns 0 when sent; any other value is an error, after which the connection is closed if
     * the frame was left incomplete.
     */
    int send(JSONObject message, String[] files) {
        // Read once, so a later change to the field cannot switch streams partway through a frame.
        DataOutputStream stream = out;
        if (!isSocketConnected() || stream == null) {
            GTLog.DBGPRINTF(12, TAG, "send() not connected to " + peerId + "\n");
            return SEND_ERROR;
        }
        // Opposite of receive: sending a request is the client side.
        boolean clientSide = isRequest(message);
        String requestId = requestId(message);
        // A null array sends a count of 0, but onMessageSent still gets the original files value.
        String[] sent = files == null ? new String[0] : files;
        try {
            // The whole frame is written under one lock, so frames from concurrent senders stay
            // contiguous.
            synchronized (stream) {
                byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
                writeBlock(stream, json, json.length);
                stream.writeInt(sent.length);
                for (String file : sent) {
                    if (!sendAttachment(stream, file, clientSide, requestId)) {
                        GTLog.DBGPRINTF(12, TAG, "send() attachment " + file + " unavailable\n");
                        // The frame is already partly written, and the peer would read the
                        // following bytes as part of it; closing is the only way to stop that.
                        close();
                        return SEND_ERROR;
                    }
                }
                // Nothing is flushed until the frame is complete.
                stream.flush();
            }
        } catch (IOException e) {
            GTLog.DBGPRINTF(12, TAG, "send() failed: " + e + "\n");
            close();
            return SEND_ERROR;
        }
        manager.onMessageSent(clientSide, getApplicationName(), files, requestId);
        return 0;
    }

    /**
     * The listener fills the buffer, sets the bytes filled and, on the first call, the file's
     * size; it is asked until it fills nothing, which tells it the file is done. The data must add
     * up to the size sent ahead of it.
     */
    private boolean sendAttachment(DataOutputStream stream, String file, boolean clientSide, String requestId) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        IntHolder length = new IntHolder(CHUNK_SIZE);
        IntHolder size = new IntHolder(0);
        // -1 means the file's name and size have not been written yet.
        long total = -1;
        long done = 0;
        while (true) {
            // Reset on every round, because the listener overwrites it with the number of bytes it
            // filled.
            length.setValue(CHUNK_SIZE);
            if (!manager.onReadyToSendAttachmentData(buffer, length, file, size, clientSide, true, requestId)) {
                return false;
            }
            int filled = length.getValue();
            // The header is written after the first callback, because only then is the file's size
            // known.
            if (total < 0) {
                total = size.getValue();
                stream.writeUTF(file);
                stream.writeLong(total);
            }
            if (filled == 0) {
                // For a total of 10000, fills of 8192, 1808 and then 0 end with done equal to
                // total, which gives true. A first fill of 0 with size 0 writes a header with size
                // 0 and succeeds, matching the empty-file path in receive.
                return done == total;
            }
            // The receiver counts bytes against the announced size, so a fill that is negative,
            // larger than the buffer or beyond the size is refused.
            if (filled < 0 || filled > CHUNK_SIZE || done + filled > total) {
                return false;
            }
            writeBlock(stream, buffer, filled);
            done += filled;
        }
    }

    private static void writeBlock(DataOutputStream stream, byte[] data, int length) throws IOException {
        // writeInt writes the length as four bytes, high byte first.
        stream.writeInt(length);
        stream.write(data, 0, length);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length cannot come from writeBlock, so the stream is treated as broken.
        if (length < 0) {
            throw new IOException("bad block length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Text that is not valid JSON becomes an empty object: it is treated as a reply with
            // no request ID, while the raw text still reaches onReceiveMessage.
            return new JSONObject();
        }
    }

    private static boolean isRequest(JSONObject message) {
        return message.has(IccJsonCommandProcessor.kMsgServiceID);
    }

    private static String requestId(JSONObject message) {
        Object id = message.opt(IccJsonCommandProcessor.kMsgRequestID);
        // An ID that is missing or is not a string gives null.
        return id instanceof String ? (String) id : null;
    }

    boolean isSocketConnected() {
        // True only between the certificate exchange and close.
        return connected && !closed;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Closes the socket (or the listening socket) once; IccManager.onClosing keeps the peer's
     * certificate for a later STREAM_PUSH and unregisters this connection.
     */
    void close() {
        synchronized (this) {
            // The flag is checked and set under the lock, so only the first caller closes the
            // sockets and calls onClosing.
            if (closed) {
                return;
            }
            closed = true;
            connected = false;
        }
        // Either socket may be null, depending on the side and on how far the connection got;
        // closeQuietly skips null.
        closeQuietly(serverSocket);
        closeQuietly(socket);
        IccManager.onClosing(this);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    void setReplyData(String serviceBundleId, String peerPkg, String peerAct) {
        this.serviceBundleId = serviceBundleId;
        this.peerPkg = peerPkg;
        this.peerAct = peerAct;
    }

    String getServiceBundleId() {
        return serviceBundleId;
    }

    String getPeerPkg() {
        return peerPkg;
    }

    String getPeerAct() {
        return peerAct;
    }

    /**
     * The key this connection is registered under.
     */
    String getPeerId() {
        return peerId;
    }

    /**
     * The peer as listeners see it: the registered key without its ICC component suffix, which
     * connectionForApp resolves back to this connection when a reply is sent.
     */
    String getApplicationName() {
        // Strips the first suffix found, in SERVICE_NAMES order. When none matches, the key is
        // returned unchanged.
        for (String serviceName : IccComponentNames.SERVICE_NAMES) {
            if (peerId.endsWith(serviceName)) {
                return peerId.substring(0, peerId.length() - serviceName.length());
            }
        }
        return peerId;
    }

    /**
     * Container paths of the files received with the current message; empty, never null.
     */
    String[] getAttachments() {
        return attachments;
    }

    boolean isThisTheClient() {
        return isClient;
    }

    void setClientState(boolean isClient) {
        this.isClient = isClient;
    }

    /**
     * A missing value passes, as in processConResp.
     */
    void setEnterpriseUserMatch(Boolean match) {
        // Only Boolean.FALSE gives false.
        enterpriseUserMatch = match == null || match;
    }

    boolean isEnterpriseUserMatch() {
        return enterpriseUserMatch;
    }

    /**
     * False when the last attempt is more recent than RECONNECT_INTERVAL_MS, so one CON_REQ at a
     * time is in flight; otherwise records this attempt.
     */
    synchronized boolean checkAndSetConnectionTimestamp() {
        long now = System.currentTimeMillis();
        // For an attempt at time t, a call at t+3000 gives false and leaves the timestamp
        // unchanged; a call at t+5000 gives true and records t+5000.
        if (now - lastConnectionAttempt < RECONNECT_INTERVAL_MS) {
            return false;
        }
        lastConnectionAttempt = now;
        return true;
    }
}
