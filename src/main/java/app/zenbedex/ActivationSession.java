/*
 * Runs one side of a two-device activation handshake as a state machine. Each outgoing step queues
 * a ZenbeDexCommandTask through the Messenger, tagged with a numeric activation message ID: 0 for
 * the DH public key, 1 for the commitment, 2 for the nonce, 3 for the DH commitment and 4 for an
 * error. Send results come back through onMessageSent, and peer messages arrive through
 * processSubContainerActivation. Both set a state and call processState, which picks the next step
 * from that state and the initiator flag. Success ends in listener.activationResult with the link
 * key, and failure ends in handleError.
 */
package app.zenbedex;

import android.os.Messenger;

import com.solmetro.gt.ndkproxy.icc.ZenbeDexSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.sidechannel.SideChannelSignallingImpl;
import icc.MessageType;
import icc.TargetInfo;
import app.activation.InterdMessage;

import java.util.HashMap;
import java.util.Map;

public class ActivationSession implements SentResultListener {
    /**
     * Logs under the marker interface's simple name rather than this class's own.
     */
    private final static String logTag = ActivationMarker.class.getSimpleName();

    private Messenger messenger;
    private String applicationName;
    /**
     * Set only when processState handles RECEIVED_USER_VALIDATION, so a DH commitment from the
     * peer that arrives afterwards can be confirmed at once.
     */
    private boolean userValidated;

    /**
     * A SENDING state is set when a message task is queued, and onMessageSent moves it to the
     * matching SENT state on status 1. A RECEIVED state is set when the matching peer message
     * arrives.
     */
    enum ActivationState {
        GDWEAR_ACTIVATE_STATE_IDLE,
        GDWEAR_ACTIVATE_STATE_INITIATE,
        GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY,
        GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY,
        GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY,
        GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT,
        GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT,
        GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT,
        GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE,
        GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE,
        GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE,
        GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED,
        GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION,
        GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT,
        GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT,
        GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT,
        GDWEAR_ACTIVATE_COMPLETE,
        GDWEAR_ACTIVATE_ERROR
    }

    private ZenbeDexSSPProtocol protocol;
    private SideChannelSignallingImpl endpoint;
    private ZenbeDexManager listener;
    /**
     * Handed to the listener only on success. reset nulls it and the constructor builds a new one.
     */
    private TargetInfo container;
    /**
     * Decides which side acts in each state that both sides pass through in processState. It is
     * also passed to the validation and link key calculations.
     */
    private boolean initiator;
    private ActivationState state;
    /**
     * Holds the state from before the last setState call; only the RECEIVED_REMOTE_DHCOMMITMENT
     * case reads it.
     */
    private ActivationState previousState;

    ActivationSession(Messenger messenger, SideChannelSignallingImpl endpoint, ZenbeDexManager listener, boolean initiator) {
        // reset runs while protocol is still null, so clearValues is skipped, and the fresh
        // protocol and container are built after it.
        reset();
        this.initiator = initiator;
        this.messenger = messenger;
        this.endpoint = endpoint;
        this.listener = listener;
        protocol = new ZenbeDexSSPProtocol();
        container = new TargetInfo();
    }

    private void sendDHPublicKey() {
        GTLog.DBGPRINTF(16, logTag, "activateDHSendPublicKey application = " + applicationName + "\n");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY);
        Map<String, Object> annotations = new HashMap<>(1);
        // Message ID 0 marks the DH public key. The task gets this session as its send-result
        // listener, which is how onMessageSent later moves SENDING_DH_PUBLIC_KEY on.
        annotations.put("interd_activation_messID", 0);
        ZenbeDexCommandTask task = new ZenbeDexCommandTask(applicationName, MessageType.INTER_DEVICE_ACT, false, false, annotations, endpoint, null, this, protocol, null);
        MessengerHelpers.queueTask(messenger, task);
    }

    private void confirmRemoteCommitment() {
        GTLog.DBGPRINTF(16, logTag, "confirmRemoteDHCommitment\n");
        // Only a confirmed peer DH commitment leads to the link key; a failed confirmation ends
        // the session with code 106.
        if (protocol.confirmDHCommitment()) {
            protocol.calculateLinkKey(initiator);
            String linkKey = protocol.getLinkKey();
            setState(ActivationState.GDWEAR_ACTIVATE_COMPLETE);
            listener.activationResult(true, linkKey, 0, container);
        } else {
            GTLog.DBGPRINTF(12, logTag, "confirmRemoteDHCommitment - Remote commitment failed\n");
            handleError(106);
        }
    }

    private void handleError(int error) {
        // No error message goes to the peer when the state is already ERROR or when the code is
        // 103. The local listener is told of the failure in every case.
        if ((state != ActivationState.GDWEAR_ACTIVATE_ERROR) && (error != 103)) {
            GTLog.DBGPRINTF(16, logTag, "onActivationError() - Sending remote Error\n");
            Map<String, Object> annotations = new HashMap<>(1);
            annotations.put("interd_activation_messID", 4);
            annotations.put("interd_error", error);
            ZenbeDexCommandTask task = new ZenbeDexCommandTask(applicationName, MessageType.INTER_DEVICE_ACT, false, false, annotations, endpoint, null, this, protocol, null);
            MessengerHelpers.queueTask(messenger, task);
        }
        setState(ActivationState.GDWEAR_ACTIVATE_ERROR);
        listener.activationResult(false, null, error, null);
    }

    /**
     * Example run: the initiator queues its DH key in INITIATE. The responder, on
     * RECEIVED_REMOTE_DH_PUBLIC_KEY, queues its own key, and once that is sent, its commitment.
     * The initiator answers RECEIVED_COMMITMENT with its nonce. The responder answers that nonce
     * with its own, and once sent, calculates the validation code. The initiator, on the
     * responder's nonce, checks the commitment before calculating its code.
     */
    private synchronized void processState() {
        GTLog.DBGPRINTF(16, logTag, "processState current State = " + state + "\n");

        switch (state) {
            case GDWEAR_ACTIVATE_STATE_INITIATE: {
                sendDHPublicKey();
                // The local nonce is generated here on the initiator and in the responder branch
                // below, before any nonce message is queued.
                protocol.generateRandomNonce();
            }
            break;
            case GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY:
                // Only the responder reacts to the peer's key, since the initiator already queued
                // its own in INITIATE.
                if (!initiator) {
                    sendDHPublicKey();
                    protocol.generateRandomNonce();
                }
                break;

            case GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY:
                if (!initiator) {
                    sendCommitment();
                }
                break;

            case GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT:
                if (initiator) {
                    sendLocalNonce();
                }
                break;

            case GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE:
                if (initiator) {
                    // The commitment from message 1 must confirm before any validation code is
                    // calculated or shown; otherwise the session fails with code 106.
                    if (protocol.confirmCommitment()) {
                        calculateValidation();
                    } else {
                        GTLog.DBGPRINTF(12, logTag, "Commitment not confirmed\n");
                        handleError(106);
                    }
                } else {
                    sendLocalNonce();
                }
                break;

            case GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE:
                if (!initiator) {
                    calculateValidation();
                }
                break;

            case GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION: {
                // Recorded so that a DH commitment from the peer arriving after this point is
                // confirmed right away.
                userValidated = true;
                sendDHCommitment();
            }
            break;

            case GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT: {
                // If the peer's DH commitment has not arrived yet, confirmation waits for message
                // 3.
                if (protocol.isRemoteCommitmentSet()) {
                    confirmRemoteCommitment();
                }
            }
            break;

            case GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT: {

                // Confirms now only if the user has accepted and no local DH commitment send is
                // pending. When a send is pending, onMessageSent treats this state like
                // SENDING_DHCOMMITMENT and moves it to SENT_DHCOMMITMENT, where the confirmation
                // happens.
                if (userValidated && previousState != ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT) {
                    confirmRemoteCommitment();
                } else if (previousState == ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT) {
                    // the pending send result moves on to SENT_DHCOMMITMENT
                }
            }
            break;

            default:
                break;
        }

    }

    private void sendCommitment() {
        GTLog.DBGPRINTF(16, logTag, "sendCommitment\n");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT);
        Map<String, Object> annotations = new HashMap<>(1);
        annotations.put("interd_activation_messID", 1);
        ZenbeDexCommandTask task = new ZenbeDexCommandTask(applicationName, MessageType.INTER_DEVICE_ACT, false, false, annotations, endpoint, null, this, protocol, null);
        MessengerHelpers.queueTask(messenger, task);
    }

    private void sendDHCommitment() {
        GTLog.DBGPRINTF(16, logTag, "sendDHCommitment\n");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT);
        Map<String, Object> annotations = new HashMap<>(1);
        annotations.put("interd_activation_messID", 3);
        ZenbeDexCommandTask task = new ZenbeDexCommandTask(applicationName, MessageType.INTER_DEVICE_ACT, false, false, annotations, endpoint, null, this, protocol, null);
        MessengerHelpers.queueTask(messenger, task);
    }

    private void sendLocalNonce() {
        GTLog.DBGPRINTF(16, logTag, "sendLocalRandomNonce\n");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE);
        Map<String, Object> annotations = new HashMap<>(1);
        annotations.put("interd_activation_messID", 2);
        ZenbeDexCommandTask task = new ZenbeDexCommandTask(applicationName, MessageType.INTER_DEVICE_ACT, false, false, annotations, endpoint, null, this, protocol, null);
        MessengerHelpers.queueTask(messenger, task);
    }

    /**
     * Synchronized so that previousState and state change together as a pair.
     */
    private synchronized void setState(ActivationState newState) {
        GTLog.DBGPRINTF(16, logTag, "setActivationState current State = " + state + " new State = " + newState + " current previous State = " + previousState + "\n");
        previousState = state;
        state = newState;
    }

    @Override
    public void onMessageSent(MessageType messageType, int status) {
        GTLog.DBGPRINTF(16, logTag, "onMessageSentResult result = " + status + "\n");
        // Send results for any other message type are ignored.
        if (messageType != MessageType.INTER_DEVICE_ACT) {
            GTLog.DBGPRINTF(12, logTag, "onMessageSentResult Error, incorrect Type = " + messageType + "\n");
            return;
        }
        switch (status) {
            // Status 1 is the only success value. Any other status becomes the error code: status
            // 2, for example, fails the session with error 2 and sends that code to the peer.
            case 1:
                switch (state) {
                    case GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT:
                        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT);
                        processState();
                        break;
                    case GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY:
                        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY);
                        processState();
                        break;
                    case GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE:
                        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE);
                        processState();
                        break;
                    case GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT:
                    // A peer DH commitment can arrive while ours is still being sent, so that
                    // state also advances on the send result.
                    case GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT:
                        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT);
                        processState();
                        break;
                    default:
                        break;
                }
                break;
            default:
                handleError(status);
                break;
        }

    }

    /**
     * Computes the validation code with the initiator flag and hands it to the listener to show.
     * Nothing here waits for the user's answer.
     */
    public void calculateValidation() {
        GTLog.DBGPRINTF(16, logTag, "calculateValidation\n");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED);
        protocol.calculateValidationCode(initiator);
        listener.promptUserToAcceptValidationCode(protocol.getValidationCode());
    }

    /**
     * Dispatches a decoded peer message on its activation message ID. IDs outside 0 to 4 do
     * nothing, and true is returned in every case.
     */
    public boolean processSubContainerActivation(String myNode, String appName, String appOwner, Map<String, Object> bodyData) {
        GTLog.DBGPRINTF(16, logTag, "processSubContainerActivation(" + myNode + ")\n");
        InterdMessage message = InterdMessage.fromMap(bodyData);
        GTLog.DBGPRINTF(16, logTag, "processSubContainerActivation messageID = " + message.activationMessageId + "\n");

        String id = NodeAddressUtil.wrapWithNode(myNode, message.sendingNode);

        switch (message.activationMessageId) {
            case 0:
                // Only message 0 sets the application name, built from the local node and the
                // sender's node. Later messages reuse that name.
                applicationName = id;
                // When the listener refuses sub-containers, the session fails with code 109 before
                // any peer value is stored.
                if (listener.allowsSubContainers()) {
                    protocol.setRemoteDHPublicKey(message.serverPublicKey);
                    protocol.setRemoteDeviceID(message.sendingNode);
                    setState(ActivationState.GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY);
                    processState();
                } else {
                    GTLog.DBGPRINTF(16, logTag, "processSubContainerActivation() subContainers Not Allowed by Policy\n");
                    handleError(109);
                }
                break;
            case 1:
                protocol.setRemoteCommitment(message.commitment);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT);
                processState();
                break;
            case 2:
                protocol.setRemoteRandomNonce(message.nonce);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE);
                processState();
                break;
            case 3:
                protocol.setRemoteDHCommitment(message.dhCommitment);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT);
                processState();
                break;
            case 4: {
                // Entering ERROR first makes handleError skip sending the peer's own error back,
                // while still reporting the peer's code to the listener.
                setState(ActivationState.GDWEAR_ACTIVATE_ERROR);
                handleError(message.error);
            }
            break;
        }

        return true;

    }

    /**
     * Clears the per-run values and leaves protocol and container null.
     */
    public void reset() {
        applicationName = null;
        userValidated = false;
        if (protocol != null) {
            protocol.clearValues();
        }
        protocol = null;
        container = null;
    }

    public void startActivation(String remoteNode) {
        // The literal prefix forms the application name on the starting side; the responder takes
        // its name from message 0 instead.
        applicationName = "!!GDWEAR!!" + remoteNode;
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_INITIATE);
        processState();
    }
}
