/*
 * Builds the field map for one side-channel command, sends it to a single destination, then
 * updates the shared IccManager state and notifies listeners. run() copies the caller's
 * annotations and adds a timestamp. For an authorized connection request it adds signed
 * key-exchange data, and for an activation message it adds the value of the current activation
 * step, taken from the protocol object. Some command types return before anything is sent. The
 * send result sets the IccManager state, goes to the error listener on failure, and goes to the
 * callback whether the send succeeded or failed.
 */
package app.zenbedex;

import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.ZenbeDexSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import app.activation.InterdMessage;
import icc.MessageType;
import icc.ProtocolVersion;
import icc.TransportCallbacks;
import icc.sidechannel.SideChannelSignallingImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable that builds and sends a command message over the Inter Device side channel
 */
public final class ZenbeDexCommandTask implements Runnable {
    private static final String TAG = ZenbeDexCommandTask.class.getSimpleName();
    private String destination;
    private Map<String, Object> annotations;
    private boolean authorize;
    private MessageType command;
    private TransportCallbacks errorListener;
    private SentResultListener callback;
    private SideChannelSignallingImpl sender;
    private ZenbeDexConnection keyManager;
    private ZenbeDexSSPProtocol protocol;

    public ZenbeDexCommandTask(String destination, MessageType command, boolean connect, boolean authorize,
                                  Map<String, Object> annotations, SideChannelSignallingImpl sender,
                                  TransportCallbacks errorListener,
                                  SentResultListener callback, ZenbeDexSSPProtocol protocol, ZenbeDexConnection connection) {
        this.destination = destination;
        this.authorize = authorize;
        this.annotations = annotations;
        this.sender = sender;
        this.errorListener = errorListener;
        this.command = command;
        this.callback = callback;
        this.protocol = protocol;
        this.keyManager = connection;
    }

    @Override
    public void run() {

        ProtocolVersion protocolVersion = ProtocolVersion.V2;

        // A new map is filled, so the fields added below never change the caller's annotations
        // map; 4 is only the starting capacity, and the map grows as needed.
        Map<String, Object> extras = new HashMap<>(4);
        GTLog.DBGPRINTF(16, TAG, "run() command = " + command + " numberAnnotation = " +
                (annotations != null ? annotations.size() : 0) + "\n");
        if (annotations != null) {
            extras.putAll(annotations);
        }

        // This is put after the annotations are copied, so it replaces any timestampKey the caller
        // supplied.
        extras.put("timestampKey", System.currentTimeMillis());
        if (command == MessageType.INTER_DEVICE_CON_REQ) {
            GTLog.DBGPRINTF(16, TAG, "run() CON_REQ\n");

            // Without authorize, a connection request goes out with only the annotations and the
            // timestamp.
            if (authorize) {
                GTLog.DBGPRINTF(16, TAG, "run() should authorize\n");

                // Authorization requested - Build out the Inter Device Auth Request Bundle

                // First, setup DH Container in transport Layer
                keyManager. createDHContainer();

                // This is read after createDHContainer, so the container just created is the one
                // sent and signed below.
                extras.put("serverPublic", keyManager.getDHContainer());

                // Next, get the link key and sign the public key with it.
                String linkkey = ZenbeDexManager.getExistingInstance().retrieveLinkKey(keyManager);

                GTLog.DBGPRINTF(16, TAG, "link key size =" + (linkkey != null ? linkkey.length() : 0) +"\n");
                // Without a link key nothing is sent; an errorListener, if set, gets code 108.
                if (linkkey == null || linkkey.equals("")){
                    if (errorListener != null) {
                        errorListener.reportCode(destination, 108);
                    }
                    return;
                }
                // The public key, the sequence number and the client version are each signed with
                // the link key fetched above. Each plain value travels beside its signature:
                // serverPublic with serverPublicHash, sequenceNumberKey with
                // sequenceNumberHashKey, and clientLibraryKey with clientLibraryHashKey.
                String pubHash = keyManager.getDHLocalPublicKeySignature(linkkey);
                extras.put("serverPublicHash", pubHash);

                // Next obtain the sequence number hash
                int seqNumber = keyManager.getAuthSequenceID();
                String seqHash = keyManager.getSequenceNumberSignature(linkkey, seqNumber);

                extras.put("sequenceNumberHashKey", seqHash);
                extras.put("sequenceNumberKey", seqNumber);

                // Next, collect the Client version and signature
                String clientversion = keyManager.getGDClientVersion();
                extras.put("clientLibraryKey", clientversion);
                String clientHash = keyManager.getClientLibrarySignature(linkkey, clientversion);
                extras.put("clientLibraryHashKey", clientHash);

            }

        } else if (command == MessageType.INTER_DEVICE_CONTROL) {
            // Control messages carry no extra fields here
        } else if (command == MessageType.INTER_DEVICE_ACT) {
            // Ask the protocol object for the next activation/provisioning step
            InterdMessage interdActMsg = InterdMessage.fromMap(annotations);
            // The step number comes from annotations. Ids other than 0 to 3 add no field, so the
            // message goes out with only the annotations and timestamp. Cases 0, 1 and 3 first
            // have the protocol create or compute their value and then read it; case 2 reads the
            // local nonce as it stands.
            switch (interdActMsg.activationMessageId) {
                case 0: {
                    protocol.createDHContainer();
                    extras.put("serverPublic", protocol.getLocalDHPublicKey());
                }
                break;
                case 1: {
                    protocol.computeLocalCommitment();
                    extras.put("interd_commitment", protocol.getLocalCommitment());
                }
                break;
                case 2: {
                    extras.put("interd_nonce", protocol.getLocalNonce());
                }
                break;
                case 3:
                    protocol.computeDHCommitment();
                    extras.put("interd_dh_commitment", protocol.getLocalDHCommitment());
                    break;
            }

        } else if ((command == MessageType.ACT_RESP) || (command == MessageType.ACT_REQ))  {
            // These types end the task here: nothing is sent, the IccManager state is left
            // unchanged, and neither listener is called.
            return;

        } else if (command == MessageType.STREAM_PUSH) {
            return;
        }

        // The destination string fills three of the target's address fields.
        IccTarget target = new IccTarget(true, destination, destination, null, null, destination);
        int result = sender.sendSideChannelData(destination, target,
                "sc2",
                protocolVersion, command, extras);
        // Only 1 counts as success; any other value is treated as a failure code and passed to the
        // error listener.
        if ( result == 1 ){
            // set ICC manager state appropriately
           if ( command == MessageType.INTER_DEVICE_CON_REQ){
               // A sent connection request moves the manager to state 4, an activation message
               // moves it to 5, and any other sent command moves it back to 0.
               IccManager.getInstance().setIccManagerState(4);
           } else if ( command == MessageType.INTER_DEVICE_ACT){
               IccManager.getInstance().setIccManagerState(5);
           } else {
               IccManager.getInstance().setIccManagerState(0);
           }
        } else {
            // Send failure - reset IccManager state
            IccManager.getInstance().setIccManagerState(0);
            if (errorListener != null) {
                errorListener.reportCode(destination, result);
            }
        }
        // This is reached after every send, whether it succeeded or failed, so the callback sees
        // the raw result code; the early returns above skip it.
        if (callback != null) {
            callback.onMessageSent(command, result);
        }
    }
}
