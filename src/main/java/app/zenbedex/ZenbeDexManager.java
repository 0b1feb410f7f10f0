/*
 * Coordinates authorised messaging between this app and a peer app on another device node. One
 * process-wide instance holds the per-peer connection records, the local container objects and the
 * pending-request state, and most outbound traffic is wrapped in tasks queued on the service
 * Messenger. A requester opens an authorised link in processSendRequest. The peer answers in
 * processConReq by checking the sequence number, library version and key signatures, then
 * returning its DH public key with an encrypted package. The requester finishes in processConResp
 * by decrypting that package and handing out the auth key. Inbound handlers block in waitForSetup,
 * so setupZenbeDexManager must run first.
 */
package app.zenbedex;

import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.ActivationResponse;
import app.activation.IccTarget;
import app.activation.ServerConfig;
import app.device.compat.GrowableByteBuffer;
import app.context.ContextHolder;
import icc.ForegroundCallback;
import icc.ExtendedReportSink;
import icc.IccException;
import icc.IntHolder;
import icc.MessageType;
import icc.PayloadBuilder;
import icc.ProtocolVersion;
import icc.ReceiveCallbacks;
import icc.ReceiveListener;
import icc.ReportSink;
import icc.ReportSinkWithLabel;
import icc.IccController;
import icc.TargetInfo;
import icc.TransportCallbacks;
import app.zenbedex.transport.ZenbeDexDataManager;
import app.zenbedex.transport.ZenbeDexRequest;
import icc.sidechannel.SideChannelSignallingImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inter-Device communication data manager
 * Singleton that directs the communication process.
 *
 */
public class ZenbeDexManager extends Object implements SentResultListener, AdaptorListener {
    /**
     * Values 400 to 403 are the codes sent under "interd_Control_Message_Type".
     * onControlMessageReceived branches on them and getControlMessageName maps them back to text
     * for logging.
     */
    private static final String logTag = "ZenbeDexManager";
    private final static int CONTROL_MESSAGE_PROMPT_ACTIVATION_START = 400;
    private final static int CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED = 401;
    private final static int CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED = 402;
    private final static int CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED = 403;

    /**
     * Created lazily by getInstance and never cleared, so every caller shares one set of
     * connections, containers and pending-request state.
     */
    private static ZenbeDexManager instance;

    /**
     * Whenever both containers are present, most lookups try mainContainer first. These include
     * the version, link key, validation code and activation result. The server-side checks in
     * processConReq call it directly.
     */
    private ExtendedReportSink mainContainer;
    private ReportSinkWithLabel subContainer;
    /**
     * Read in setupZenbeDexManager. When true, the activation for pendingRemoteId starts there
     * once setup reaches that point, and both fields are then reset.
     */
    private boolean subContainerActivationPending = false;
    private String pendingRemoteId = null;

    private SideChannelSignallingImpl dispatcher;
    private Messenger serviceMessenger;

    /**
     * Guarded by setupLock. It is set once at the end of setupZenbeDexManager, and inbound
     * handlers wait on it.
     */
    private boolean setupComplete = false;
    private Object setupLock = new Object();

    /**
     * Both listeners are held here only while deviceDataControl is still null.
     * setupZenbeDexManager then passes them on to the data manager.
     */
    private ReceiveCallbacks serviceListener;
    private ReceiveListener serviceClientListener;
    private ZenbeDexDataManager deviceDataControl;

    private IccManager iccManager;

    /**
     * Set when this side asked the peer for re-authorisation after an ENSURE_CONTAINER_UNLOCKED it
     * could not accept. After the next successful processConResp it is cleared and
     * REMOTE_CONTAINER_UNLOCKED is sent back.
     */
    private boolean reauthRequested;

    /**
     * Keyed by NodeAddressUtil.wrapWithNode(package, node), so the same package on two nodes gets
     * two entries. A new connection for an existing key replaces the old one. Entries are never
     * removed by this class.
     */
    private HashMap<String, ZenbeDexConnection> connections = new HashMap<String, ZenbeDexConnection>();
    /**
     * Non-null only while an activation is running. activationResult resets it and sets it back to
     * null, which makes later results be ignored.
     */
    private ActivationSession activationHandler;

    private ZenbeDexManager() {
    }

    /**
     * Sends a control messages to other devices
     * Sends activation activation/initiation messages
     * Used to manage lock states
     * Other devices use this notify receipt of valid authorisation /  container opened  / container closed messages
     *
     * @param aControlMessage Control message
     */
    private void sendControlMessage(final int aControlMessage, String packageName) {
        // Sends a control message with no extra data. Only the type and, for
        // ENSURE_CONTAINER_UNLOCKED, the ensure flag end up in the bundle.
        sendControlMessageBundle(aControlMessage, packageName, new Bundle());
    }

    /**
     * Sends a control messages to other devices
     * Sends activation activation/initiation messages
     * Used to manage lock states
     * Other devices are use this notify receipt of valid authorisation /  container opened  / container closed messages
     *
     * @param aControlMessage Control message
     * @param aMessageData    Message data
     */
    private void sendControlMessageBundle(final int aControlMessage, String packageName, final Bundle aMessageData) {
        GTLog.DBGPRINTF(16, logTag, "sendControlMessage aControlMessage = " + getControlMessageName(aControlMessage) + "\n");
        // The message type is written into the caller's bundle, so a bundle passed in by the
        // caller is changed. Any key of the same name is overwritten.
        aMessageData.putInt("interd_Control_Message_Type", aControlMessage);
        if (aControlMessage == CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED) {
            // This flag is added only for ENSURE_CONTAINER_UNLOCKED, the message that opens the
            // unlock exchange for a pending request.
            aMessageData.putBoolean("interd_ensure_received", true);
        }
        // The connection can be null when none is stored under packageName. It is still passed to
        // the task as is.
        ZenbeDexConnection connection = getConnection(packageName);
        ZenbeDexSendControlTask sendTask = new ZenbeDexSendControlTask(packageName, MessageType.INTER_DEVICE_CONTROL, aMessageData, dispatcher, connection, this);
        // Sending is asynchronous, so this returns before delivery. The outcome comes back through
        // onMessageSent with INTER_DEVICE_CONTROL, where any status other than 1 fails the pending
        // request.
        MessengerHelpers.queueTask(serviceMessenger, sendTask);
    }

    /**
     * Blocks the calling thread until setupComplete is true. If the wearable framework is
     * unsupported, setupZenbeDexManager returns before setting the flag, and callers here keep
     * waiting.
     */
    private void waitForSetup() {
        synchronized (setupLock) {
            while (!setupComplete) {
                try {
                    // The 3-second timeout makes each waiter re-check the flag even without a
                    // notify. This matters because setup calls notify, which wakes only one
                    // thread, so other waiters see the flag within 3 seconds.
                    setupLock.wait(3000);
                } catch (InterruptedException e) {
                    // keep waiting until setup has completed
                }
            }
        }
    }

    private void addConnection(String key, ZenbeDexConnection connection) {
        GTLog.DBGPRINTF(16, logTag, "addZenbeDexConnection() - RemoteID = " + key + " connectionCount = " + connections.size() + "\n");
        // HashMap.put replaces any connection already stored under the key. The logged count is
        // the size before the insert.
        connections.put(key, connection);
    }

    /**
     * Get instance of singleton
     *
     * @return the singleton instance
     */
    public static synchronized ZenbeDexManager getInstance() {
        // The check and the creation happen under the class lock because the method is static
        // synchronized, so two threads cannot create two instances.
        if (instance == null) {
            instance = new ZenbeDexManager();
        }
        return instance;
    }

    private String extractFromSecurePackage(byte[] p, String key) {
        // The bytes are decoded with the platform default charset. They are expected to be the
        // decrypted JSON built in processConReq.
        String s = new String(p);
        String value = null;
        try {
            JSONObject jo = new JSONObject(s);
            // JSONObject.getString throws when the key is absent or the text is not valid JSON.
            // Both cases end in the catch, so callers get null and must check for it.
            value = jo.getString(key);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, logTag, "extractFromSecurePackage(): exception extracting key: " + e.getMessage() + "\n");
            value = null;                // redundant
        }
        return value;
    }

    /**
     * @return existing singleton/null
     */
    public static ZenbeDexManager getExistingInstance() {
        // Unlike getInstance, this never creates the instance. It returns null until getInstance
        // has run once.
        return instance;
    }

    private ZenbeDexConnection getConnection(String packageName) {
        GTLog.DBGPRINTF(16, logTag, "getZenbeDexConnection() - RemoteID = " + packageName + " connectionCount = " + connections.size() + "\n");
        // Returns null when no entry matches. Callers use that to mean there is no authorised link
        // with that peer yet.
        ZenbeDexConnection connection = connections.get(packageName);
        GTLog.DBGPRINTF(16, logTag, "getZenbeDexConnection() - connection = " + connection + "\n");
        Set<String> keys = connections.keySet();
        Iterator<String> iter = keys.iterator();
        // The loop only logs every stored key to help match a failed lookup. It does not change
        // the result.
        while (iter.hasNext()) {
            String key = iter.next();
            GTLog.DBGPRINTF(16, logTag, "getZenbeDexConnection() - key = " + key + "\n");
        }
        return connection;
    }

    /**
     * The peer ID comes only from the subContainer label. With only a mainContainer, this logs and
     * returns null, and processSendRequest then sends nothing.
     */
    private String getRemoteDeviceId() {
        String deviceId = null;
        if (subContainer != null) {
            deviceId = subContainer.getLabel();
            if (deviceId == null) {
                GTLog.DBGPRINTF(12, logTag, "getRemoteDeviceID ERROR remote deviceID not found\n");
                return null;
            } else
                return deviceId;
        } else {
            GTLog.DBGPRINTF(12, logTag, "getRemoteDeviceID ERROR called on main container\n");
            return null;
        }
    }

    private boolean valuesEqual(Integer val1, Integer val2) {
        // Compares the unboxed int values, because == on two Integer objects compares references.
        // For example, two separate Integer objects holding 1000 give false with ==, but true
        // here. A null on either side gives false.
        return (val1 != null && val2 != null && val1.intValue() == val2.intValue());
    }

    /**
     * Called when a control message could not be sent
     */
    private void onControlMessageError() {
        GTLog.DBGPRINTF(16, logTag, "onControlMessageError()\n");
        // Marks the single pending data request as failed. Any later REMOTE_CONTAINER_UNLOCKED
        // then finds nothing to send.
        deviceDataControl.failPendingRequest();
    }

    private void processStartSubContainerActivation(String packageName) {
        GTLog.DBGPRINTF(16, logTag, "processStartSubContainerActivation()\n");
        // The true flag marks this side as the one starting the activation.
        // processSubContainerActivation creates the non-starting side with false. A session that
        // is already running is replaced.
        activationHandler = new ActivationSession(serviceMessenger, dispatcher, this, true);
        activationHandler.startActivation(packageName);
    }


    private void applyPolicy(String policyXml, String remoteId) {
        // With a subContainer, the policy is sent on to remoteId and then passed to flushKey.
        // Otherwise mainContainer binds it to remoteId. policyXml can be null when the secure
        // package had no policy entry.
        if (subContainer != null) {
            sendUpdatePolicy(policyXml, remoteId);
            subContainer.flushKey(policyXml);
        } else {
            mainContainer.bindValue(policyXml, remoteId);
        }
    }

    private String retrieveClientLibraryVersion() {

        // mainContainer takes priority. The same value is sent as clientLibraryKey in
        // processConReq and compared against the peer's value, so both sides must report the same
        // identifier.
        if (mainContainer != null) {
            GTLog.DBGPRINTF(16, logTag, "retrieveGDClientLibraryVersion MainContainer()\n");
            return mainContainer.getIdentifier();
        } else if (subContainer != null) {
            GTLog.DBGPRINTF(16, logTag, "retrieveGDClientLibraryVersion SubContainer()\n");
            return subContainer.getIdentifier();
        } else {
            return null;
        }
    }

    private String retrieveSubContainerPolicy(String remoteAddress) {
        if (mainContainer != null) {
            // Looks up the policy stored for the peer's device ID. Without a mainContainer, the
            // empty string is placed in the secure package instead.
            return mainContainer.findEntry(remoteAddress);
        } else {
            return "";
        }
    }

    /**
     * Start auth delegation process
     *
     * @param aRemotePackageName remote application to target
     * @param aOperation    requested operation
     * @param aFrameworkId communication framework identifier
     * @param aProofOfPresence proof of presence value
     * @param aExtras optional extra parameters
     * @param files files to send
     * @param csrCallback callback of the request
     * @return the id of the queued request
     * @throws IccException
     */
    public synchronized String requestRemoteActivation(String aRemotePackageName, String aOperation, String aFrameworkId, String aProofOfPresence, Bundle aExtras, String[] files, IccController.ForegroundPreference csrCallback) throws IccException {

        // Builds the one pending request that deviceDataControl holds. The request is not sent
        // yet: it waits until the peer answers the unlock message.
        final ZenbeDexRequest request = new ZenbeDexRequest();
        request.operation.setValue(aOperation);
        request.parameterOne.setValue(aFrameworkId);
        request.parameterTwo.setValue(aProofOfPresence);
        request.destination = aRemotePackageName;
        request.files = files;
        request.extras = aExtras;
        request.sendMode = csrCallback;
        // The ID comes from the data manager, based on the target package and operation. The same
        // ID is returned to the caller so replies can be matched.
        request.requestId.setValue(deviceDataControl.createRequestId(aRemotePackageName, aOperation));
        // Storing the request before the control message goes out lets a quick
        // REMOTE_CONTAINER_UNLOCKED, or processConResp, find it through hasPendingRequest.
        deviceDataControl.setPendingRequest(request);
        // Starts the unlock handshake. The peer checks the connection and answers with
        // REMOTE_CONTAINER_UNLOCKED, which sends the pending request, or asks for re-authorisation
        // first.
        sendControlMessage(CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED, aRemotePackageName);

        return request.requestId.getValue();
    }

    /**
     * Send updated policy
     *
     */
    public void sendUpdatePolicy(String policy, String remoteDeviceID) {
        GTLog.DBGPRINTF(16, logTag, "sendUpdatePolicy() specific address \n");
        ZenbeDexConnection connection = getConnection(remoteDeviceID);
        // Without a stored connection the policy is dropped after a log line. Nothing is queued
        // and the caller is not told.
        if (connection == null) {
            GTLog.DBGPRINTF(16, logTag, "sendUpdatePolicy ( ) no remote device connection for specific message\n");
        } else {
            Bundle data = new Bundle();
            // The policy text travels under "interd_policy_body". Its delivery status comes back
            // to onMessageSent as INTER_DEVICE_POLICY and is only logged.
            data.putString("interd_policy_body", policy);
            ZenbeDexSendControlTask sendTask = new ZenbeDexSendControlTask(remoteDeviceID, MessageType.INTER_DEVICE_POLICY, data, dispatcher, connection, this);
            MessengerHelpers.queueTask(serviceMessenger, sendTask);
        }

    }

    public void setServiceClientListener(ReceiveListener aListener) {
        GTLog.DBGPRINTF(16, logTag, "setServiceClientListener() - aListener = " + aListener + " DeviceDataControl = " + deviceDataControl + "\n");
        // Before setup, the listener is kept in serviceClientListener. setupZenbeDexManager passes
        // it on once deviceDataControl exists, so listeners may be registered in either order.
        if (deviceDataControl != null)
            deviceDataControl.setConnectionListener(aListener);
        else
            serviceClientListener = aListener;
    }

    public void setServiceListener(ReceiveCallbacks aListener) {
        GTLog.DBGPRINTF(16, logTag, "setServiceListener() - aListener = " + aListener + " DeviceDataControl = " + deviceDataControl + "\n");
        // The same deferral as setServiceClientListener, kept in serviceListener instead.
        if (deviceDataControl != null)
            deviceDataControl.setDataListener(aListener);
        else
            serviceListener = aListener;
    }

    public void setupZenbeDexManager(IccManager iccManager, SideChannelSignallingImpl dispatcher) {
        this.iccManager = iccManager;
        this.dispatcher = dispatcher;
        // Everything queued later goes through this Messenger, so it must be set before any send
        // method runs.
        this.serviceMessenger = iccManager.getServiceMessenger();

        // only if wearable framework available
        boolean isAvailable =  WearableAdaptor.getInstance().isWearableFrameworkSupported();
        // The wearable adaptor gets this object as its AdaptorListener and is started before the
        // data manager is created. When the framework is missing, the whole remaining setup is
        // skipped.
        if( isAvailable )
            {
            WearableAdaptor.getInstance().setListener( this );
            WearableAdaptor.getInstance().start();
            }
        else
            {
            GTLog.DBGPRINTF(14, logTag, "Wearable Framework not linked to app so can't use ZenbeDex comms \n");
            // This early return leaves deviceDataControl null and setupComplete false. Handlers
            // that call waitForSetup then wait indefinitely, and methods that use
            // deviceDataControl would hit a null reference.
            return;
            }

        // Only now do buffered listeners and the app's foreground callback get attached, which is
        // why the setters above store them until this point.
        deviceDataControl = ZenbeDexDataManager.getInstance(this.dispatcher);
        if (serviceListener != null)
            deviceDataControl.setDataListener(serviceListener);
        if (serviceClientListener != null)
            deviceDataControl.setConnectionListener(serviceClientListener);


        ForegroundCallback appControl = iccManager.getAppControl();
        if (appControl != null)
            deviceDataControl.setMessageReceiver(appControl);

        // A deferred sub-container activation starts here, before setupComplete is set, so it runs
        // before any waiting inbound handler resumes.
        if( isAvailable && subContainerActivationPending) {
            subContainerActivationPending = false;
            processStartSubContainerActivation(pendingRemoteId);
            pendingRemoteId = null;
        }
        // Setting the flag while holding the lock means a thread inside waitForSetup cannot miss
        // it between its check and its wait.
        synchronized (setupLock) {
            GTLog.DBGPRINTF(16, logTag, "setupZenbeDexManager() - setup completed \n");
            setupComplete = true;
            setupLock.notify();
        }
    }


    @Override
    public void onMessageSent(MessageType type, int status) {
        // Connection-request sends need no follow-up here. Their result reaches the caller through
        // the task's own handler.
        if (type == MessageType.INTER_DEVICE_CON_REQ) {
            // nothing todo
        } else if (type == MessageType.INTER_DEVICE_CONTROL) {
            // Status 1 counts as delivered. Any other value for a control message fails the
            // pending data request, because the unlock handshake that would release it did not go
            // out.
            if (status != 1){
                onControlMessageError();
            }
        } else if (type == MessageType.INTER_DEVICE_POLICY) {
            if (status != 1){
                GTLog.DBGPRINTF(16, logTag, "Policy Message sent failure error = " + status + "\n");
            }
        }
    }


    /**
     * Called when sub container activation is complete
     *
     * @param successful true if successful
     * @param code activation result message
     * @param error error code
     * @param target activated target
     */
    public void activationResult( boolean successful, String code, int error, TargetInfo target) {

        GTLog.DBGPRINTF(16, logTag, "activationResult\n");

        // Results that arrive when no session is active are ignored. The session is reset and
        // cleared before the containers are updated, so a second result for the same run has no
        // effect.
        if( activationHandler != null ) {
        	activationHandler.reset();
        	activationHandler = null;
	        if (mainContainer != null) {
	            // With a mainContainer, only it is updated. On success, record stores 0 for
	            // target.name, the same store that the sequence-number checks read with
	            // countItems.
	            mainContainer.applyUpdate(successful, code, error, target);
	            if (successful)
	                {
	                mainContainer.record(target.name, 0);
	                }
	        }
	        else
	            {
	            if (subContainer != null) {
	                // Used only when there is no mainContainer. It follows the same steps: update,
	                // then reset the stored count for target.name to 0 on success.
	                subContainer.applyUpdate(successful, code, error, target);
	
	                if (successful)
	                    {
	                    subContainer.record(target.name, 0);
	                    }
	                }
	            }
        	}
    }

    /**
     * Holds the two strings from getSubContainerInfo. As a non-static inner class, an instance can
     * only be created from a ZenbeDexManager instance.
     */
    public class ContainerInfo {
        public String name;
        public String address;

        public ContainerInfo()
            {
            name = null;
            address = null;
            }
    }

    /**
     * Dumps the subcontainer and remote address to a ContainerInfo object
     *
     * @return ContainerInfo object with remote address and subcontainer name or null
     */
    public ContainerInfo getSubContainerInfo() {
        if (subContainer != null) {
            StringBuffer targetBuffer = new StringBuffer();
            StringBuffer containerBuffer = new StringBuffer();
            // compareBuffers fills the two empty buffers, the first with the target name and the
            // second with the container address. StringBuffer.toString never returns null, so a
            // result is returned whenever a subContainer exists.
            subContainer.compareBuffers(targetBuffer, containerBuffer);
            ContainerInfo info = new ContainerInfo();
            info.name = targetBuffer.toString();
            info.address = containerBuffer.toString();
            if (info.name != null && info.address != null)
                {
                return info;
                }
        }
        return null;
    }

    public void intentControlMessageReceived(Map<String,Object> parameters)
        {
        // Control messages that arrive through an intent wait for setup just like those from the
        // adaptor.
        waitForSetup();

        // The cast unboxes an Integer, so a missing or null type entry throws NullPointerException
        // here. Payload and sender may be null and are passed on unchanged.
        int controlMessageType = (Integer)parameters.get("interd_Control_Message_Type");
        String payload = (String)parameters.get("interd_Control_Message_Payload");
        String fromAddress = (String)parameters.get("interd_sending_node");
        GTLog.DBGPRINTF(16, logTag, "intentControlMessageReceived, messageType = " + controlMessageType+ "\n");
        // isPriority is always true on this path. onControlMessageReceived does not read it.
        onControlMessageReceived(controlMessageType, payload, fromAddress, true);
        }

    public boolean allowsSubContainers() {
        if (mainContainer != null) {
            // The main container decides whether peers may join as sub-containers. processConReq
            // rejects with an error when this is false. Without a mainContainer the answer is
            // always true.
            return mainContainer.isConnected();
        } else {
            return true;
        }
    }



    public boolean onControlMessageReceived(int controlMessageType, String aMessageData, String fromAddress, boolean isPriority) {

        // Setup must be complete because the handlers below use iccManager and deviceDataControl,
        // which setupZenbeDexManager assigns.
        waitForSetup();
        // if we are an embedded container -- make sure we are open before we act on the control messages

        GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, messageType = " + controlMessageType+ "\n");
        if (mainContainer != null) {
            // If mainContainer reports isEnabled as true, the message is dropped and false is
            // returned. The sender gets no reply and must send it again.
            if (mainContainer.isEnabled()) {
                GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, Container locked cannot process \n");
                return false;
            }
        }
        else {
            if (subContainer != null) {
                // For a sub-container the lock state is taken from isOpen. A true value refuses
                // the message the same way.
                boolean containerLocked =  subContainer.isOpen();
                GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, SubContainer lock state = "+ containerLocked);
                if (containerLocked) {
                    GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, Container locked cannot process \n");
                    return false;
                }
            }
        }


        String packageName = ContextHolder.getInstance().getContext().getPackageName();
        // The connection is looked up under this app's package name joined with the sender's node.
        // That matches the keys stored by processConReq and processSendRequest when the peer uses
        // the same package name.
        String destination = NodeAddressUtil.wrapWithNode(packageName, fromAddress);
        ZenbeDexConnection connectionDevice = getConnection(destination);
        switch (controlMessageType) {

            case CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED:
                try {
                    // The peer asked for re-authorisation, so a new connection request is sent
                    // with this app's package name after a fixed prefix. Failures are only
                    // printed.
                    iccManager.sendConRequest("!!GDWEAR!!" + packageName,false,true,false,null,null);
                } catch (IccException e) {
                    e.printStackTrace();
                }
                break;

            case CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED:
                // recieved ensure secure package comms message.
                // make sure connection matches

                if( connectionDevice == null || !fromAddress.equals(connectionDevice.getRemoteDeviceID())) {
                    GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, re-auth required \n");
                    if (subContainer != null) {
                        try {
                            iccManager.sendConRequest("!!GDWEAR!!" + packageName,false,true,false,null,null);
                        } catch (IccException e) {
                            GTLog.DBGPRINTF(12, logTag, " reauth request failed error = " + e.toString() +"\n");
                        }
                        // Remembered so that processConResp, after a successful re-authorisation,
                        // sends REMOTE_CONTAINER_UNLOCKED to the node that asked.
                        reauthRequested = true;
                    } else {
                        GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, prompt re-auth \n");
                        sendControlMessage(CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED,    NodeAddressUtil.wrapWithNode(packageName, fromAddress));
                    }
                } else {
                    // case where we have a connection to the sending device
                    // we may be autounlocked in which case we can just respond.
                    // or we may require a reauth in which case we have to sent a re auth control message
                    if( fromAddress.equals(connectionDevice.getRemoteDeviceID()) && connectionDevice.verifyRemoteContainerSignature(aMessageData)) {
                        GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, connection validated \n");
                        sendControlMessage(CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED, NodeAddressUtil.wrapWithNode(connectionDevice.getPackageName(), connectionDevice.getRemoteDeviceID()));
                    } else if (!connectionDevice.verifyRemoteContainerSignature(aMessageData)) {
                        if (subContainer != null) {
                            GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, re-auth required as validation mismatch \n");
                            try {
                                iccManager.sendConRequest("!!GDWEAR!!" + packageName, false, true, false, null, null);
                            } catch (IccException e) {
                                GTLog.DBGPRINTF(12, logTag, " reauth request failed error = " + e.toString() + "\n");
                            }
                            reauthRequested = true;
                        } else {
                            GTLog.DBGPRINTF(16, logTag, "onControlMessageReceived, connection re-auth required \n");
                            sendControlMessage(CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED, NodeAddressUtil.wrapWithNode(packageName, fromAddress));
                        }
                    }
                }
                break;

            case CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED:
                // sending pending request if present
                if (deviceDataControl.hasPendingRequest()) {
                    deviceDataControl.sendPending(connectionDevice);
                }
                break;
        }
        return true;
    }


    public boolean processConReq(PayloadBuilder payloadBuilder,
                                  String aRemotePackageName,
                                  String address,
                                  String version,
                                  Map<String, Object> parameters
    ) {

        // Every path returns true, including every rejection. Failures reach the requester only as
        // error messages sent through the dispatcher.
        boolean ret = true;
        GTLog.DBGPRINTF(16, logTag, "processConReq(" + aRemotePackageName + ") IN (((((((((((((((((((((\n");
        GTLog.DBGPRINTF(16, logTag, "processConReq() annotations.size()=" + parameters.size() + "\n");
        GTLog.DBGPRINTF(16, logTag, "processConReq() annotations.toString()=" + parameters.toString() + "\n");

        // ServerConfig pulls the authorize flag, keys, hashes, sequence number, sending node and
        // user number from the incoming parameters. Fields may be null, so each is checked before
        // use.
        ServerConfig config = ServerConfig.fromMap(parameters);
        HashMap<String, Object> prepareParameters = new HashMap<String, Object>(4);

        GTLog.DBGPRINTF(16, logTag, "processConReq\n");

        // A request that does not ask for authorisation is refused with an error in the else
        // branch below.
        if (config.authorize != null && config.authorize) {
            if (config.serverPublicKey == null) {
                // This rejection uses the package name as received. Later rejections use the
                // node-qualified name built next.
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 400, "missing parameters", false);
                return ret;
            }

            // the connection keeps the package name without the node
            String requestingPackageName = aRemotePackageName;
            // only one instance of package on client app side -- lets nake address unique
            aRemotePackageName = NodeAddressUtil.wrapWithNode(aRemotePackageName, config.sendingNode);

            // respond with an error if we are not allowing for containers
            if (!allowsSubContainers()) {
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 507, "IT Admin not allowed Sub Containers", false);
                return ret;
            }

            if (payloadBuilder != null) {

                // The connection keeps the plain package name, but it is stored under the
                // node-qualified key. It is added before any check runs, so a request that fails
                // later still replaces the stored connection for that key.
                ZenbeDexConnection connection = new ZenbeDexConnection(requestingPackageName, false);
                connection.setRemoteDeviceID(config.sendingNode);
                // generate a temporary dh key pair
        		connection.createDHContainer();
                byte[] clientPublicKey = connection.getDHContainer();
                // create a record of the dh container for decoding messages
                addConnection(aRemotePackageName, connection);

                //let's check that the sequence number is correct
                if (!connection.verifySequenceNumberSignature(config.sequenceNumberKey, config.sequenceNumberHashKey, retrieveLinkKey(connection))) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Error SequenceNumber sequence not authentic\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 403, "None Authentic Sequence Number", false);
                    return ret;
                }
                // Replay check. Example: if 6 is stored for the node, a request carrying 6 or
                // lower is rejected. A request carrying 7 passes, and 7 is recorded so it cannot
                // be used again.
                int lastValidSequenceNumber = mainContainer.countItems(config.sendingNode);
                if (lastValidSequenceNumber >= config.sequenceNumberKey) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Error SequenceNumber signature not valid, out of sequence\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 403, "None Authentic Sequence Number", false);
                    return ret;
                }
                // SequenceNumber valid update for next connectionid
                mainContainer.record(config.sendingNode, config.sequenceNumberKey);

                // A missing version key or hash is not reported to the requester. The main
                // container's level is set to 114 and the method returns.
                if (config.clientLibraryKey == null || config.clientLibraryHashKey == null) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Error GDClientLibraryVersion missing from request, not compatible GD SDK version\n");
                    if (mainContainer != null) {
                        mainContainer.setLevel(114);
                    }
                    return ret;
                }
                // verify login actions - let's check that the GDClientLibraryVersion maps corectly
                if (!connection.verifyGDClientLibraryVersion(config.clientLibraryKey, config.clientLibraryHashKey, retrieveLinkKey(connection))) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Error GDClientLibraryVersion not authentic\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 114, "None Authentic Client Library Version", false);
                    return ret;
                }
                // now map the clients version to the server version and make sure they match
                connection.setGDClientVersion(retrieveClientLibraryVersion());
                if (!connection.getGDClientVersion().equals(config.clientLibraryKey)) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Error received GDClientLibraryVersion does not match local GDLibraryVersion" + "\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 114, "None Compatible Client Library Version", false);
                    return ret;
                }

                GrowableByteBuffer authKeyBuffer = new GrowableByteBuffer(1024);

                IntHolder enterpriseUserNumberHolder = new IntHolder(0);

                // prepareBody writes the auth key bytes into authKeyBuffer and the local
                // enterprise user number into the holder. A false result rejects the request as
                // forbidden.
                if( !payloadBuilder.prepareBody(address, authKeyBuffer, enterpriseUserNumberHolder, null, null) ) {
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 403, "forbidden", false);
                    GTLog.DBGPRINTF(12, logTag, "processConReq: " + aRemotePackageName + " is forbidden.\n");
                    return ret;
                }

                // check whether the sender's enterprise user number matches the local one
                boolean enterpriseUserMatch = false;
                // If the requester sent no user number, the flag stays false. Otherwise the two
                // numbers are compared as int values.
                if (config.enterpriseUserNumber != null) {
                    enterpriseUserMatch = valuesEqual(enterpriseUserNumberHolder.getValue(), config.enterpriseUserNumber);
                }

                byte[] info = authKeyBuffer.toByteArray();
                // set the DH container to calculate the shared DH Key
                if (!connection.setDHRemotePublicKey(config.serverPublicKey)) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Failure to set RemotePublicKey\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 500, "Failed to set remotePublicKey", false);
                    return ret;
                }

                // now verify the remote public key signature to check for MTM
                if (!connection.verifyRemotePublicKeySignature(config.serverPublicHash, config.serverPublicKey, retrieveLinkKey(connection))) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): Remote PublicKey verification failed\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 500, "remote public key verification failed", false);
                    return ret;
                }

                // encode the extraction result to a 64base encoded string so we can put it in a bundle
                byte[] encoded = Base64.encode(info, Base64.DEFAULT);
                String authKey = new String(encoded);
                byte[] securePackage;
                try {
                    // The JSON carries the auth key, the policy for the requesting node, and this
                    // side's library version with its signature. processConResp reads
                    // "clientLibraryKey" and "interd_subcontainer_policy" back out of it after
                    // decrypting.
                    JSONObject jo = new JSONObject();
                    jo.put("authKey", authKey);
                    jo.put("interd_subcontainer_policy", retrieveSubContainerPolicy(connection.getRemoteDeviceID()));
                    String clientLibraryKey = connection.getGDClientVersion();
                    jo.put("clientLibraryKey", clientLibraryKey);
                    jo.put("clientLibraryHashKey", connection.getClientLibrarySignature(retrieveLinkKey(connection), clientLibraryKey));
                    String authPackage = jo.toString();
                    // now encypt and return the whole Json payload
                    securePackage = connection.encryptDataToSend(authPackage.getBytes());
                } catch (JSONException e) {
                    GTLog.DBGPRINTF(12, logTag, "processConReq(): JSON exception: " + e.getMessage() + "\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(dispatcher, aRemotePackageName, address, version, 500, "failed to create package", false);
                    return ret;
                }
                // The reply carries the public key, its signature, the encrypted package, the
                // user-match flag and the received sequence number with a new signature.
                // processConResp checks these fields.
                prepareParameters.put("clientPublic", clientPublicKey);
                prepareParameters.put("clientPublicHash", connection.getDHLocalPublicKeySignature(retrieveLinkKey(connection)));
                prepareParameters.put("securePackage", securePackage);
                prepareParameters.put("enterpriseUserMatch", enterpriseUserMatch);
                prepareParameters.put("sequenceNumberKey", config.sequenceNumberKey);
                prepareParameters.put("sequenceNumberHashKey", connection.getSequenceNumberSignature(retrieveLinkKey(connection), config.sequenceNumberKey));
            }
        } else {
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(
                    dispatcher,
                    aRemotePackageName,
                    address,
                    version,
                    503,
                    "Auth delegation currently unavailable",
                    false
                    );
            ret = true;
            return ret;
        }


        // If payloadBuilder is null, the auth block above is skipped, and the response goes out
        // with an empty parameter map.
        IccTarget target = new IccTarget(true,
                address,
                version,
                null,
                null,
                aRemotePackageName
        );
        // The reply is sent straight through the dispatcher rather than queued as a task. It is
        // addressed to the node-qualified name when authorisation was requested.
        dispatcher.sendSideChannelData(aRemotePackageName,
                target,
                "sc2",
                ProtocolVersion.V2,
                MessageType.INTER_DEVICE_CON_RESP,
                prepareParameters
        );

        GTLog.DBGPRINTF(16, logTag, "processConReq() OUT )))))))))))))))))))))))))))))\n");
        return ret;
    }

    public void processConResp(TransportCallbacks cb,
                                String aRemotePackageName,
                                String address,
                                String version,

                                Map<String, Object> parameters) {

        GTLog.DBGPRINTF(16, logTag, "processConResp(" + aRemotePackageName + ") IN\n");
        // ActivationResponse reads the reply fields. The flags set below decide whether the reply
        // is handled as an auth reply or a connection reply.
        ActivationResponse config = ActivationResponse.fromMap(parameters);

        // A reply with an error code is never processed further. The callback hears about it only
        // when the reply flags an auth error and a callback was given.
        if (config.code != null) {
            GTLog.DBGPRINTF(12, logTag, "processConResp(): error received:" + config.code + " : " + config.message + " authError = " + config.authError + "\n");
            // Notify listener (if present) of connection failure
            if ((config.authError) && (cb != null))
                cb.deliverData(null, aRemotePackageName, false, config.code, config.message);
            return;
        }
        // A reply counts as an auth reply when it carries both a public key and a secure package.
        // A server certificate with a port marks it as a connection reply. A reply can be both.
        if (config.clientPublicKey != null && config.securePackage != null) {
            GTLog.DBGPRINTF(16, logTag, "processConResp(" + aRemotePackageName + ") auth request\n");
            config.isAuthRequest = true;
        }

        if (config.serverCert != null && config.port != null) {
            GTLog.DBGPRINTF(16, logTag, "processConResp(" + aRemotePackageName + ") connection request\n");
            config.isConnectionRequest = true;
        }

        // Replies with neither set of fields are logged and dropped without telling the callback.
        if (!config.isAuthRequest && !config.isConnectionRequest) {
            GTLog.DBGPRINTF(12, logTag, "processConResp(" + aRemotePackageName + ") ERROR: neither auth or connection!\n");
            return;
        }

        if (config.isAuthRequest) {
            // Node-qualifying the name matches the key that processSendRequest stored, so the DH
            // state created for the request is found below.
            aRemotePackageName = NodeAddressUtil.wrapWithNode(aRemotePackageName, config.sendingNodeName);
            if (config.clientPublicKey == null || config.securePackage == null) {
                // Failure to extract client public key
                if (cb != null) {
                    GTLog.DBGPRINTF(12, logTag, "processConResp() - " + aRemotePackageName + " failed with code:" + config.code);
                    cb.deliverData(null, aRemotePackageName, false, config.code, null);
                }
                return;
            }
            GTLog.DBGPRINTF(14, logTag, "processConResp() - authDelegationClientListener =" + cb + "\n");
            ZenbeDexConnection connection = getConnection(aRemotePackageName);
            // Without a callback, the auth reply is not processed. The method falls through to the
            // final log line.
            if (cb != null && config.securePackage != null && config.clientPublicKey != null) {
                GTLog.DBGPRINTF(14, logTag, "processConResp() - application key =" + aRemotePackageName + "\n");
                if (connection != null) {
                    // Finally decrypt with DHKey
                    if (!connection.verifyRemotePublicKeySignature(config.clientPublicHash, config.clientPublicKey, retrieveLinkKey(connection))) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Remote PublicKey verification failed\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "Remote PublicKey verification failed");
                        return;
                    }
                    // check that the send device is the device we think it is
                    if (!connection.getRemoteDeviceID().equals(config.sendingNodeName)) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Error Received Message from a different device than one which was sent\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "Remote Message Received from Wrong device");
                        return;
                    }
                    // let's check sequence number
                    // verify login actions - lets just check that this message is authentic.
                    if (!connection.verifySequenceNumberSignature(config.sequenceNumberKey, config.sequenceNumberHashKey, retrieveLinkKey(connection))) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Error SequenceNumber sequence not authentic\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "Remote Auth SequenceID not authentic");
                        return;
                    }
                    // - and that this message matches the original.
                    if (config.sequenceNumberKey != connection.getAuthSequenceID()) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Error SequenceNumber doesn't match original sequence number\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "SequenceNumber doesn't match original sequence number");
                        return;
                    }

                    if (!connection.setDHRemotePublicKey(config.clientPublicKey)) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Failed to set remote public key\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "failed to set remote public key");
                        return;
                    }
                    // Decryption needs the peer's public key from the previous step. That is why
                    // the public key is set first.
                    byte[] secure = connection.decryptReceivedData(config.securePackage);
                    // verify the message.
                    String clientLibraryKey = extractFromSecurePackage(secure, "clientLibraryKey");
                    // The peer includes this side's own version in the package. A missing or
                    // different value fails with code 114, even though the DH exchange succeeded.
                    if (clientLibraryKey == null || !clientLibraryKey.equals(connection.getGDClientVersion())) {
                        GTLog.DBGPRINTF(12, logTag, "GDClientLibraryVersion does not match\n");
                        cb.deliverData(null, aRemotePackageName, false, 114, "version of GD Client Library does not match");
                        return;
                    }
                    // now deal with the package
                    byte[] extractionResult = ICCCoreProtocolHelpers.extractAuthKey(secure);
                    if (extractionResult == null) {
                        GTLog.DBGPRINTF(12, logTag, "processConResp(): Failed to extract auth key\n");
                        cb.deliverData(null, aRemotePackageName, false, -1, "Failed to extract Auth Key");
                    } else {
                        GTLog.DBGPRINTF(16, logTag, "processConResp(): Extracted auth key successfully\n");
                        // Success is reported before the policy is applied and before any
                        // follow-up control messages are sent.
                        cb.deliverData(extractionResult, aRemotePackageName, true, 0, null);
                        // apply any side effects like policy receipt
                        String policyXml = extractFromSecurePackage(secure, "interd_subcontainer_policy");
                        applyPolicy(policyXml, aRemotePackageName);

                        // The peer sent data that was waiting on this re-authorisation. Telling it
                        // the container is unlocked lets it send its pending request.
                        if (reauthRequested) {
                            GTLog.DBGPRINTF(16, logTag, "processConResp(): Authorised. Remote Device has data for us.\n");
                            reauthRequested = false;
                            sendControlMessage(CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED, NodeAddressUtil.wrapWithNode(connection.getPackageName(), connection.getRemoteDeviceID()));
                        }
                        // This side's own pending request can now go out.
                        // ENSURE_CONTAINER_UNLOCKED restarts the handshake, which ends in
                        // onControlMessageReceived and sendPending.
                        if (deviceDataControl.hasPendingRequest()) {
                            GTLog.DBGPRINTF(16, logTag, "processConResp(): Authorised. We have data to send.\n");
                            sendControlMessage(CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED, NodeAddressUtil.wrapWithNode(connection.getPackageName(), connection.getRemoteDeviceID()));
                        }

                    }

                } else {
                    GTLog.DBGPRINTF(14, logTag, "processConResp() - no DH container\n");
                    return;
                }
            }
        } else {
            GTLog.DBGPRINTF(16, logTag, "processConResp(): No auth delegate registered.\n");
        }
        GTLog.DBGPRINTF(16, logTag, "processConResp(" + aRemotePackageName + ") OUT\n");
    }

    public void processSendRequest(String address, MessageType messageType, boolean connect, boolean authorize, Map<String, Object> config, TransportCallbacks handler) {
        String packageName = null;
        GTLog.DBGPRINTF(16, logTag, "processSendRequest(" + address + ")\n");

        // Only an authorised CON_REQ creates a new connection. All other sends reuse one already
        // stored under the given address.
        if (messageType == MessageType.CON_REQ && authorize) {
            packageName = address;
            String remoteDeviceID = getRemoteDeviceId();
            if (remoteDeviceID == null) {
                GTLog.DBGPRINTF(16, logTag, "processSendRequest ERROR no RemoteDeviceID\n");
                return;
            }

            // create a new connection to the remote device
            ZenbeDexConnection connection = new ZenbeDexConnection(packageName, true);
            connection.setRemoteDeviceID(remoteDeviceID);

            addConnection(NodeAddressUtil.wrapWithNode(packageName, remoteDeviceID), connection);

            // Whichever container exists supplies the counter. With neither, container stays null
            // and the calls below would throw.
            ReportSink container = mainContainer;
            if (container == null) {
                container = subContainer;

            }

            // sequence number used to verify correct messages come in reply
            String destinationDeviceID =connection.getRemoteDeviceID();
            // Example: if 5 is stored for the node, 6 is recorded and used as this request's
            // sequence number. The peer accepts it only if its own stored value is below 6, and
            // processConResp later requires the reply to carry 6.
            int sequenceNumberKey = container.countItems(destinationDeviceID);
            container.record(destinationDeviceID, sequenceNumberKey + 1);
            sequenceNumberKey++;
            connection.setAuthSequenceID(sequenceNumberKey);
            //put client library version
            String gdClientVersion = container.getIdentifier();
            connection.setGDClientVersion(gdClientVersion);

            // add the sequenceNumberKey
            config.put("sequenceNumberKey", sequenceNumberKey);
            // now create the task
            ZenbeDexCommandTask conReqTask = new ZenbeDexCommandTask(packageName, MessageType.INTER_DEVICE_CON_REQ, connect, authorize, config, dispatcher, handler, null, null, connection);
            MessengerHelpers.queueTask(serviceMessenger, conReqTask);
        } else {
            // For other sends the address must already be a stored key, normally package and node
            // joined. Without one, nothing is sent and the handler is not called.
            ZenbeDexConnection connection = getConnection(address);
            if (connection != null) {
                ZenbeDexCommandTask conReqTask = new ZenbeDexCommandTask(address, MessageType.INTER_DEVICE_CON_REQ, connect, authorize, config, dispatcher, handler, null, null, connection);
                MessengerHelpers.queueTask(serviceMessenger, conReqTask);
            } else {
                GTLog.DBGPRINTF(12, logTag, "processSendRequest() - No connection\n");
            }
        }

    }

    public boolean processSubContainerActivation(String remoteDeviceID, String packageName, String localDeviceID, Map<String, Object> config)
        {
        // A node that receives an activation message without starting one creates a session here
        // as the non-starting side. Later messages reuse the same session until activationResult
        // clears it.
        if (activationHandler == null)
            {
            GTLog.DBGPRINTF(16, logTag, "processSubContainerActivation() - Non initiating Device, Activation message received start GDWearActivationControl\n");
            activationHandler = new ActivationSession(serviceMessenger, dispatcher, this, false);
            }

        return activationHandler.processSubContainerActivation( remoteDeviceID, packageName,  localDeviceID,  config);
    }

    public void promptUserToAcceptValidationCode(String code) {
        GTLog.DBGPRINTF(16, logTag, "promptUserToAcceptValidationCode\n");
        // The code goes to mainContainer when present, otherwise to subContainer. With neither
        // container, the call does nothing.
        if (mainContainer != null) {
            mainContainer.removeEntry(code);
        } else if (subContainer != null) {
            subContainer.removeEntry(code);
        }
    }

    /**
     * Send a reply to another device
     *
     * @param packageName  remote applications package name
     * @param aExtras      bundle of optional extra parameters
     * @param csrCallback  callback of the reply
     * @param files        files to send
     * @param requestId    id of the request being replied to
     * @throws IccException
     */
    public synchronized void replyToZenbeDex(String packageName,  Bundle aExtras,IccController.ForegroundPreference csrCallback, String[] files, String requestId) throws IccException {
        ZenbeDexConnection connection = getConnection(packageName);
        // The reply goes out only over a connection stored under packageName. Otherwise it is
        // logged and dropped without throwing.
        if (connection != null) {
            deviceDataControl.replyTo(connection, packageName, aExtras,csrCallback, files, requestId);
        } else {
            GTLog.DBGPRINTF(12, logTag, "replyTo_zenbeDex() - No connection\n");
        }
    }


    /**
     * Returns the key that signs and checks sequence numbers, library versions and DH public keys
     * for this peer. It is looked up by the connection's remote device ID, with mainContainer
     * first.
     */
    String retrieveLinkKey(ZenbeDexConnection aConnection) {
        GTLog.DBGPRINTF(16, logTag, "retrieveLinkKey()\n");
        String remoteDeviceAddress = aConnection.getRemoteDeviceID();
        // A connection without a device ID has no key. The null is passed on into the signature
        // checks.
        if (remoteDeviceAddress == null) return null;

        if (mainContainer != null) {
            GTLog.DBGPRINTF(16, logTag, "retrieveLinkKey MainContainer()\n");
            return mainContainer.resolve(remoteDeviceAddress);
        } else if (subContainer != null) {
            GTLog.DBGPRINTF(16, logTag, "retrieveLinkKey SubContainer()\n");
            return subContainer.resolve(remoteDeviceAddress);
        } else {
            return null;
        }
    }

    /**
     * Get the name of a control message
     *
     * @param aMessage integer control message value
     * @return name constant of control message
     */
    private String getControlMessageName(int aMessage) {
        String lMessageName;

        // Used only in log output. Values outside 400 to 403 are shown as unknown.
        switch (aMessage) {
            case CONTROL_MESSAGE_PROMPT_ACTIVATION_START:
                lMessageName = "CONTROL_MESSAGE_PROMPT_ACTIVATION_START";
                break;
            case CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED:
                lMessageName = "CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED";
                break;
            case CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED:
                lMessageName = "CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED";
                break;
            case CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED:
                lMessageName = "CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED";
                break;
            default:
                lMessageName = "Unknown Control Message";
        }
        return lMessageName;
    }



}
