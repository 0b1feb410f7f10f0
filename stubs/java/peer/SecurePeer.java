package peer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.provider.IDeviceIDInterface;
import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;

import icc.IccIntents;
import icc.MessageType;
import icc.ProtocolVersion;
import icc.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in, not part of this app: another secure-container app on the same device (the "peer"),
 * which these machines lack. It provides the ICC services the app's jobs call (CSR delegation,
 * transfer-file, save-edited-file, save-files, send-email) and speaks the app's side channel (ICC
 * command intents, ICC 2.6) and the loopback socket of com.solmetro.gt.ndkproxy.icc.IccConnection
 * (a certificate block each way, then frames: JSON block, attachment count, per attachment its
 * name, size and data blocks).
 *
 * The host (a run or a test) installs it: it registers the package with the ICC service
 * {@link #ICC_SERVICE} (action ACTION_ICC_COMMAND, meta-data GD_ICC_VERSION 2.6), calls
 * {@link #writeServiceDirectory}, answers a bind to that service with {@link #deviceIdProvider} and then, in turn, hands every intent the app sent to the peer to
 * {@link #receive} and delivers what {@link #takeOutgoing} returns to the app, giving each
 * GD_ICC_SYSTEM_BUNDLE PendingIntent the peer's package as its creator.
 *
 * Every answer is computed from what the app sent: CON_REQ opens a socket and answers CON_RESP;
 * each service request is kept ({@link #received}) with its files and answered with its id; a
 * CSR_REQ gets a certificate for the CSR (its subject and the SHA-256 of its text, the format of
 * stubs/native/appkineticsbridge_shared.c) signed with a CA key made when the peer starts, sealed
 * with the app's Diffie-Hellman key; FRONT sends the PendingIntent the app gave (the peer comes to
 * the front) and answers FRONT_RESP. {@link #sendFile} sends the app a file (the run names it and
 * the service) and then asks the app to come to the front.
 */
public final class SecurePeer {
    public static final String ICC_SERVICE = "com.solmetro.gd.service.GDIccService";
    public static final String ICC_ACTIVITY = "com.solmetro.gt.ndkproxy.icc.IccActivity";
    public static final String TRANSFER_FILE = "com.solmetro.gdservice.transfer-file";
    private static final String[] SERVICES = {"com.solmetro.gdservice.csr-delegation", TRANSFER_FILE,
            "com.solmetro.gdservice.save-edited-file", "com.solmetro.gdservice.save-files", "com.solmetro.gfeservice.send-email"};
    private static final String SYSTEM_BUNDLE = "GD_ICC_SYSTEM_BUNDLE";

    /** A service request the app sent to the peer, with its files (name to content). */
    public static final class Received {
        public final String service;
        public final String method;
        public final Object params;
        public final Map<String, byte[]> files;

        Received(String service, String method, Object params, Map<String, byte[]> files) {
            this.service = service;
            this.method = method;
            this.params = params;
            this.files = files;
        }

        @Override
        public String toString() {
            return service + " " + method + " " + params + " " + files.keySet();
        }
    }

    public final String packageName;
    /** The device ID this peer holds, made when it starts. */
    public final String deviceId = UUID.randomUUID().toString();
    /** Service requests received, and side-channel events ("FRONT", "FRONT_RESP", "CSR <subject>", "ERROR <code>", "SENT <id>", "ANSWER <id>"). */
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final Context app;
    private final byte[] certificate;
    private final KeyPair ca;
    private final List<Intent> outgoing = new ArrayList<>();
    private final Map<String, Object[]> pendingFiles = new HashMap<>();
    private int requests;

    public SecurePeer(Context app, String packageName) throws Exception {
        this.app = app;
        this.packageName = packageName;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        ca = generator.generateKeyPair();
        certificate = ("peer " + packageName + " " + Base64.getEncoder().encodeToString(ca.getPublic().getEncoded()))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** What binding to the peer's ICC service gives: its device-ID provider, as every secure app's ICC service is. */
    public IBinder deviceIdProvider() {
        return new IDeviceIDInterface.Stub() {
            @Override
            public BBDDeviceIDObject getDeviceId() {
                return new BBDDeviceIDObject(deviceId, 1001);
            }
        };
    }

    /** Lists the peer and its services in the stand-in service directory the app reads. */
    public void writeServiceDirectory() throws Exception {
        JSONArray services = new JSONArray();
        for (String id : SERVICES) {
            services.put(new JSONObject().put("identifier", id).put("version", "1.0.0.0").put("type", 0));
        }
        JSONObject entry = new JSONObject().put("identifier", packageName).put("address", packageName)
                .put("name", "Secure peer").put("version", "1.0").put("services", services);
        Files.write(new File(app.getDataDir(), "service_directory.json").toPath(),
                new JSONArray().put(entry).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Intents for the app, in the order they were made. */
    public synchronized List<Intent> takeOutgoing() {
        List<Intent> taken = new ArrayList<>(outgoing);
        outgoing.clear();
        return taken;
    }

    /**
     * Sends the app a file with a service request (e.g. TRANSFER_FILE, "transferFile"; or an edit service, whose file
     * the app sends back edited); the app is asked to come to the front once it is sent.
     */
    public synchronized String sendFile(File file, String service, String method) {
        String id = packageName + "_" + (++requests);
        pendingFiles.put(id, new Object[] {file, service, method});
        Map<String, Object> annotations = new HashMap<>();
        annotations.put("connect", true);
        annotations.put("clientCert", certificate);
        annotations.put("requestId", id);
        toApp(MessageType.CON_REQ, annotations);
        return id;
    }

    /** Handles one ICC command intent that the app sent to the peer's ICC service. */
    public void receive(Intent intent) throws Exception {
        RequestParams message = IccIntents.parseReceivedIntent(intent, null);
        if (message == null) {
            return;
        }
        Map<String, Object> in = message.extras;
        Object requestId = in.get("requestId");
        Map<String, Object> out = new HashMap<>();
        out.put("requestId", requestId);
        switch (message.messageType) {
            case CON_REQ:
                out.put("serverCert", certificate);
                out.put("port", serve((byte[]) in.get("clientCert")));
                out.put("enterpriseUserMatch", true);
                toApp(MessageType.CON_RESP, out);
                break;
            case CON_RESP:
                Object[] file;
                synchronized (this) {
                    file = pendingFiles.remove(requestId);
                }
                if (in.containsKey("code")) {
                    events.add("ERROR " + in.get("code"));
                } else if (file != null) {
                    sendOverSocket((Integer) in.get("port"), (byte[]) in.get("serverCert"), (String) requestId, file);
                }
                break;
            case CSR_REQ:
                GTContainerCrypto crypto = new GTContainerCrypto();
                crypto.setRemotePublicKey((byte[]) in.get("serverPublic"));
                String csr = (String) in.get("reqcsr");
                JSONObject sealed = new JSONObject().put("code", 200).put("certificate", sign(csr));
                out.put("clientPublic", crypto.getPublicKey());
                out.put("securePackage", crypto.encryptDataUsingDerivedKey(sealed.toString().getBytes(StandardCharsets.UTF_8), crypto.getDerivedKey()));
                toApp(MessageType.CSR_RESP, out);
                break;
            case FRONT:
                Intent front = new Intent().putExtra("ICC_CustomActivityClass_Key", new ComponentName(packageName, packageName + ".MainActivity"));
                ((PendingIntent) intent.getParcelableExtra(SYSTEM_BUNDLE)).send(app, 0, front);
                events.add("FRONT");
                toApp(MessageType.FRONT_RESP, out);
                break;
            default:
                events.add(message.messageType + (in.containsKey("code") ? " " + in.get("code") : ""));
        }
    }

    /** The certificate for a CSR: its subject, the SHA-256 of its text, the issuer and the CA's signature. */
    private String sign(String csr) throws Exception {
        byte[] text = Base64.getDecoder().decode(csr);
        Matcher subject = Pattern.compile("subject=(.*)\n").matcher(new String(text, StandardCharsets.UTF_8));
        String body = "subject=" + (subject.find() ? subject.group(1) : "") + "\ncsr-digest=" + hex(MessageDigest.getInstance("SHA-256").digest(text))
                + "\nissuer=CN=Secure peer stand-in CA," + packageName + "\n";
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(ca.getPrivate());
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        events.add("CSR " + (subject.reset().find() ? subject.group(1) : ""));
        body += "signature=" + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
        return Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** An ICC 2.6 command intent to the app's ICC service, with the peer's identity. */
    private synchronized void toApp(MessageType type, Map<String, Object> annotations) {
        String name = packageName + "." + ICC_SERVICE;
        Intent identity = new Intent().setClassName(app.getPackageName(), ICC_ACTIVITY).putExtra("ICC_internal_activity_FRONT_command", true);
        Intent intent = IccIntents.createIccCommandIntent()
                .setData(Uri.parse(IccIntents.buildIccUrl(name, "sc2", type, ProtocolVersion.V2_6, annotations)))
                .setClassName(app.getPackageName(), ICC_SERVICE)
                .putExtra(Intent.EXTRA_TITLE, name).putExtra(Intent.EXTRA_CC, packageName).putExtra(Intent.EXTRA_BCC, ICC_SERVICE)
                .putExtra(SYSTEM_BUNDLE, PendingIntent.getActivity(app, 100, identity, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        outgoing.add(intent);
    }

    /** Server end for the app's connection: certificates, then each request kept and answered with its id. */
    private int serve(final byte[] expectedCertificate) throws IOException {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(30000);
        start(() -> {
            try (ServerSocket closing = listener; Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (!exchangeCertificates(in, out, expectedCertificate)) {
                    return;
                }
                talk(in, out);
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        return listener.getLocalPort();
    }

    /** Client end: connects to the port the app gave, sends the file with its service request, then FRONT; answers are kept. */
    private void sendOverSocket(final int port, final byte[] expectedCertificate, final String requestId, final Object[] file) {
        start(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (!exchangeCertificates(in, out, expectedCertificate)) {
                    return;
                }
                writeFrame(out, new JSONObject().put("id", requestId).put("service-id", file[1]).put("version", "1.0.0.0")
                        .put("method", file[2]), (File) file[0]);
                events.add("SENT " + requestId);
                toApp(MessageType.FRONT, Collections.<String, Object>singletonMap("requestId", requestId));
                talk(in, out);
            } catch (Exception e) {
                // the app closed the connection
            }
        });
    }

    /** Until the app closes the socket: each request is kept and answered with its id, each answer noted. */
    private void talk(DataInputStream in, DataOutputStream out) throws Exception {
        while (true) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            JSONObject message = readFrame(in, files);
            if (message.has("service-id")) {
                received.add(new Received(message.optString("service-id"), message.optString("method"), message.opt("params"), files));
                writeFrame(out, new JSONObject().put("id", message.opt("id")), null);
            } else {
                events.add((message.has("error") ? "ERROR " : "ANSWER ") + message.opt("id"));
            }
        }
    }

    private boolean exchangeCertificates(DataInputStream in, DataOutputStream out, byte[] expected) throws IOException {
        writeBlock(out, certificate);
        out.flush();
        boolean match = Arrays.equals(readBlock(in), expected);
        if (!match) {
            events.add("ERROR certificate");
        }
        return match;
    }

    private static JSONObject readFrame(DataInputStream in, Map<String, byte[]> files) throws Exception {
        JSONObject message = new JSONObject(new String(readBlock(in), StandardCharsets.UTF_8));
        for (int count = in.readInt(); count > 0; count--) {
            String name = new File(in.readUTF()).getName();
            long size = in.readLong();
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            while (data.size() < size) {
                data.write(readBlock(in));
            }
            files.put(name, data.toByteArray());
        }
        return message;
    }

    private static void writeFrame(DataOutputStream out, JSONObject message, File file) throws IOException {
        writeBlock(out, message.toString().getBytes(StandardCharsets.UTF_8));
        out.writeInt(file == null ? 0 : 1);
        if (file != null) {
            byte[] data = Files.readAllBytes(file.toPath());
            out.writeUTF(file.getPath());
            out.writeLong(data.length);
            for (int done = 0; done < data.length; done += 8192) {
                writeBlock(out, Arrays.copyOfRange(data, done, Math.min(data.length, done + 8192)));
            }
        }
        out.flush();
    }

    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "secure peer");
        thread.setDaemon(true);
        thread.start();
    }
}
