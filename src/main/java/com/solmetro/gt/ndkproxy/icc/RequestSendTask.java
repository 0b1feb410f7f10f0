/*
 * Prepares and sends one ICC side-channel message to a target app, then updates the shared
 * IccManager state from the result. run starts the annotations with requestId and timestamp and
 * then fills them by command type. REQ commands add params, connection data, the client
 * certificate, the enterprise user number and a fresh Diffie-Hellman public key; RESP commands add
 * params; STREAM_PUSH adds the certificates and a listening port. It then sends with the computed
 * protocol version. onMessageSent sets the manager state to 4 when a reply is awaited and to 0
 * otherwise, reporting failures to authListener. The IccManager singleton (connections, DH stores,
 * state) and ForegroundTracker are shared with the rest of the program.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import app.activation.PackageManagerUtils;
import app.device.compat.GrowableByteBuffer;
import icc.IccIntents;
import icc.IntHolder;
import icc.MessageType;
import icc.ForegroundTracker;
import icc.ProtocolVersion;
import icc.ReceiveListener;
import icc.TargetResultListener;
import icc.TransportCallbacks;
import icc.sidechannel.SideChannelSignallingImpl;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class RequestSendTask implements Runnable
{
    private static final String TAG = "RequestSendTask";
    private IccTarget appInfo;
    /**
     * Read only on the REQ path.
     */
    private boolean shouldConnect;
    private boolean shouldAuthorize;
    /**
     * Merged into the annotations for REQ and RESP commands. Because putAll runs after
     * initializeAnnotations, a "requestId" or "timestampKey" in params replaces the default value.
     */
    private Map<String, Object> params;
    private SideChannelSignallingImpl sideChannel;
    private ReceiveListener clientListener;
    private TransportCallbacks authListener;
    /**
     * Given the raw send result before onMessageSent changes any state; may be null.
     */
    private TargetResultListener sideChannelDataSentListener;
    private MessageType command;
    private String requestId;

    /**
     * command selects the preparation path. REQ, RESP and STREAM_PUSH commands each have their
     * own path; any other command sends only requestId and timestamp, and params is ignored.
     */
    public RequestSendTask(IccTarget appInfo, MessageType command, String requestId, boolean shouldConnect, boolean shouldAuthorize,
            Map<String, Object> params, SideChannelSignallingImpl sideChannel, ReceiveListener clientListener, TransportCallbacks authListener,
            TargetResultListener sideChannelDataSentListener)
    {
        super();
        this.appInfo = appInfo;
        this.shouldConnect = shouldConnect;
        this.shouldAuthorize = shouldAuthorize;
        this.params = params;
        this.sideChannel = sideChannel;
        this.clientListener = clientListener;
        this.authListener = authListener;
        this.sideChannelDataSentListener = sideChannelDataSentListener;
        this.command = command;
        this.requestId = requestId;

        GTLog.DBGPRINTF(16, "RequestSendTask", "RequestSendTask IN\n");
    }

    /**
     * Only an ACT_REQ to a target that declares V2_1 triggers the replacement lookup in run.
     */
    private boolean actReqOnIccV2_1()
    {
        return MessageType.ACT_REQ == command && ProtocolVersion.V2_1 == appInfo.getProtocolVersion();
    }

    // NOTE: requestId and timestamp are added to the annotations sent with every message
    private Map<String, Object> initializeAnnotations()
    {
        Map<String, Object> annotations = new HashMap<String, Object>(4);
        annotations.put("requestId", requestId);
        // Milliseconds since the epoch at the time run starts, not when the constructor runs.
        annotations.put("timestampKey", System.currentTimeMillis());

        return annotations;
    }

    // contains only REQ commands
    private boolean isReqCommand()
    {
        return EnumSet.of(MessageType.CON_REQ, MessageType.ACT_REQ, MessageType.CSR_REQ, MessageType.REAUTH_REQ).contains(command);
    }

    // contains only RESP commands
    private boolean isRespCommand()
    {
        return EnumSet.of(MessageType.ACT_RESP, MessageType.CSR_RESP, MessageType.REAUTH_RESP).contains(command);
    }

    private boolean isStreamPushCommand()
    {
        return MessageType.STREAM_PUSH == command;
    }
    
    /**
     * A result of 1 counts as sent. It sets state 4 and records the command in ForegroundTracker
     * when a reply is expected (any REQ command, or FRONT to V2_5/V2_6), and state 0 otherwise. A
     * result of 6 sets state 0 without a report. Any other result sets state 0 and passes the raw
     * code to authListener.reportCode.
     */
    private void onMessageSent(int result, ProtocolVersion appVersion)
    {
        if (sideChannelDataSentListener != null)
        {
            sideChannelDataSentListener.onTargetResult(appInfo, result);
        }

        // Handle the message send result code
        if (result == 1)
        {
            if (isReqCommand() || shouldWaitForFrontResp(command, appVersion))
            {
                IccManager.getInstance().setIccManagerState(4); // waiting for the target's response
                ForegroundTracker.getInstance().addMessageType(command);
            }
            else
            {
                IccManager.getInstance().setIccManagerState(0);
            }
        }
        else if (result == 6)
        {
            IccManager.getInstance().setIccManagerState(0);
        }
        else
        {
            // Sending failed: report the result code
            IccManager.getInstance().setIccManagerState(0);
            
            if (authListener != null)
            {
                int errorReason = result;
                authListener.reportCode(appInfo.getPackageName(), errorReason);
            }
        }
    }
    
    /**
     * Chooses the version used for sending. No service name gives V1; a service with no version
     * gives V2; a known version is kept; NEXT_VERSION becomes V2_6; anything else falls back to
     * V2. Example: a service declaring an unknown, non-NEXT value is treated as V2.
     */
    private ProtocolVersion otherApplicationIccVersion()
    {
        ProtocolVersion appVersion = null;

        if (this.appInfo.getServiceName() == null)
        {
            appVersion = ProtocolVersion.V1;
        }
        else if (this.appInfo.getProtocolVersion() == null)
        {
            appVersion = ProtocolVersion.V2;
        }
        else
        {
            ProtocolVersion iccMetaData = this.appInfo.getProtocolVersion();

            if (IccIntents.isKnownVersion(iccMetaData))
            {
                appVersion = iccMetaData;
            }
            else if (ProtocolVersion.NEXT_VERSION == this.appInfo.getProtocolVersion())
            {
                appVersion = ProtocolVersion.V2_6;
            }
            else // Every other value is considered ICC v2
            {
                appVersion = ProtocolVersion.V2;
            }
        }

        return appVersion;
    }

    /**
     * params go in first, so clientCert, enterpriseUserNumber, migratedFrom and serverPublic added
     * below override same-named params. Returns false after setting state 0 and reporting code 4
     * when clientListener declines; run then sends nothing.
     */
    private boolean prepareToReqCommand(String appCompleteName, Map<String, Object> annotations)
    {
        if (params != null)
        {
            annotations.putAll(params);
        }

        // This is the clientCert sent when shouldConnect is set but there is no clientListener.
        byte[] clientCert = "myClientCert".getBytes();
        int enterpriseduserNo = -1;
        IccConnection activeConnection;

        if (shouldConnect)
        {
            GTLog.DBGPRINTF(16, TAG, "run() should connect\n");
            // An existing connection is looked up by app name or package and is created only when
            // neither finds one, so repeated REQs reuse it.
            activeConnection = IccManager.connectionForAppOrPackage(appCompleteName, appInfo.getPackageName());

            if (null == activeConnection)
            {
                GTLog.DBGPRINTF(16, TAG, "run() CON_REQ: creating connection");
                activeConnection = IccManager.getInstance().createAndAddConnection(appCompleteName, true);
            }

            if (clientListener != null)
            {
                GTLog.DBGPRINTF(16, TAG, "run() CON_REQ: getting information\n");
                GrowableByteBuffer outClientCert = new GrowableByteBuffer(1024);
                IntHolder outEnterpriseUserNo = new IntHolder(-1);

                if (!clientListener.onReadyToConnect(appCompleteName, outClientCert, null, null, outEnterpriseUserNo))
                {
                    IccManager.getInstance().setIccManagerState(0);
                    
                    if (authListener != null)
                    {
                        authListener.reportCode(appInfo.getPackageName(), 4);
                    }
                    
                    return false;
                }

                clientCert = outClientCert.toByteArray();
                // Kept on the connection so a later STREAM_PUSH can send it back as "clientCert".
                activeConnection.clientCert = clientCert;
                enterpriseduserNo = outEnterpriseUserNo.getValue();
            }

            annotations.put("clientCert", clientCert);
            annotations.put("enterpriseUserNumber", enterpriseduserNo);
        }

        if (shouldAuthorize)
        {
            GTLog.DBGPRINTF(16, TAG, "run() should authorize\n");

            // The number stays -1 unless the connect step got one from clientListener. In that
            // case dispatchStatus fills it, using defaults 0 and -1 if the listener leaves the
            // holders unchanged.
            if (enterpriseduserNo == -1) // No enterprise user number yet: ask the auth listener
            {
                if (authListener != null)
                {
                    IntHolder enterpriseUserNumber = new IntHolder(0);
                    IntHolder enterpriseMigratedFrom = new IntHolder(-1);
                    authListener.dispatchStatus(enterpriseUserNumber, enterpriseMigratedFrom);
                    annotations.put("enterpriseUserNumber", enterpriseUserNumber.getValue());
                    annotations.put("migratedFrom", enterpriseMigratedFrom.getValue());
                }
            }

            // Create a new Diffie-Hellman object for this app, keeping the previous one as backup
            GTContainerCrypto containerCrypto = new GTContainerCrypto();
            // Only the most recent previous object is kept per app name; an older backup is
            // overwritten here.
            GTContainerCrypto containerCryptoPrev = IccManager.getInstance().getDHStore().get(appCompleteName);
            if (containerCryptoPrev != null)
            {
                IccManager.getInstance().getDHStoreBackup().put(appCompleteName, containerCryptoPrev);
            }

            IccManager.getInstance().getDHStore().put(appCompleteName, containerCrypto);
            annotations.put("serverPublic", containerCrypto.getPublicKey());
        }
        return true;
    }

    /**
     * Needs an existing connection, looked up by app name only, unlike the REQ path, and a
     * clientListener. Without either it sets state 0 and returns false; a listener refusal also
     * reports code 4.
     */
    private boolean prepareToStreamPushCommand(String appCompleteName, Map<String, Object> annotations)
    {
        GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH\n");

        IccConnection activeConnection;
        activeConnection = IccManager.connectionForApp(appCompleteName);

        if (activeConnection == null)
        {
            GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH no connection object !!!\n");
            IccManager.getInstance().setIccManagerState(0);
            return false;
        }

        GrowableByteBuffer outServerCert = null;

        if (clientListener != null)
        {
            GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH: getting information\n");
            outServerCert = new GrowableByteBuffer(1024);
            IntHolder outEnterpriseduserNo = new IntHolder(-1);

            if (!clientListener.onReadyToConnect(appCompleteName, outServerCert, null, null, outEnterpriseduserNo))
            {
                IccManager.getInstance().setIccManagerState(0);
                if (authListener != null)
                {
                    authListener.reportCode(appInfo.getPackageName(), 4);
                }
                return false;
            }

            // The bytes from the listener are stored as serverCert, while clientCert comes from an
            // earlier REQ on the same connection.
            final byte[] serverCert = outServerCert.toByteArray();
            activeConnection.serverCert = serverCert;
            annotations.put("clientCert", activeConnection.clientCert);
            annotations.put("serverCert", serverCert);

            // The server is created once per connection and its port reused afterwards; if
            // creation fails, "port" is omitted but the message is still sent.
            if (!activeConnection.isSocketConnected())
            {
                if (activeConnection.createServer())
                {
                    final int port = activeConnection.getPort();
                    GTLog.DBGPRINTF(16, TAG, "run(): created server for stream push on port: " + port + "\n");
                    annotations.put("port", port);
                }
                else
                {
                    GTLog.DBGPRINTF(16, TAG, "run(): failed to create server for stream push\n");
                }
            }
            else
            {
                final int port = activeConnection.getPort();
                GTLog.DBGPRINTF(16, TAG, "run(): returning port of previous created socket: " + port + "\n");
                annotations.put("port", port);
            }
        }
        else
        {
            IccManager.getInstance().setIccManagerState(0);
            return false;
        }
        return true;
    }

    /**
     * FRONT expects a reply only from V2_5 or V2_6 targets; other versions return to state 0 after
     * sending.
     */
    private boolean shouldWaitForFrontResp(MessageType cType, final ProtocolVersion otherAppICCVersion)
    {
        return cType == MessageType.FRONT && (otherAppICCVersion == ProtocolVersion.V2_5 || otherAppICCVersion == ProtocolVersion.V2_6);
    }

    @Override
    public void run()
    {
        GTLog.DBGPRINTF(16, TAG, "run() IN\n");

        // The replacement appInfo must be in place before anything reads it, so the name, package
        // and version used below come from that lookup.
        if (actReqOnIccV2_1())
        {
            GTLog.DBGPRINTF(16, TAG, "ACT_REQ to a ICC v2.1 app, so force compatibility mode\n");
            this.appInfo = PackageManagerUtils.findIccComponentIgnoringServices(appInfo.getRequestedName(), true);
        }

        String appCompleteName = appInfo.getFullName();
        Map<String, Object> annotations = initializeAnnotations();
        GTLog.DBGPRINTF(16, TAG, "run() " + command + "\n");

        // Commands outside the REQ, RESP and STREAM_PUSH groups skip preparation and send only
        // requestId and timestamp.
        if (isReqCommand())
        {
            // prepare for any REQ command
            if (!prepareToReqCommand(appCompleteName, annotations))
            {
                return;
            }
        }
        else if (isRespCommand())
        {
            // prepare for any RESP command
            if (params != null)
            {
                annotations.putAll(params);
            }
        }
        else if (isStreamPushCommand())
        {
            if (!prepareToStreamPushCommand(appCompleteName, annotations))
            {
                return;
            }
        }

        IccConnection activeConnection = null;
        
        // Looked up again after preparation because the REQ path may have just created the
        // connection; reply data is set only when one exists.
        activeConnection = IccManager.connectionForAppOrPackage(appCompleteName, appInfo.getPackageName());

        if(activeConnection != null)
        {
            activeConnection.setReplyData(appCompleteName, appInfo.getPackageName(),appCompleteName);
        }
        
        // Computed after any ACT_REQ replacement, so the version matches the appInfo actually
        // targeted.
        ProtocolVersion otherAppICCVersion = otherApplicationIccVersion();

        // Whatever code the side channel returns is passed unchanged to onMessageSent, which
        // treats 1 and 6 specially.
        int resultMessage = sideChannel.sendSideChannelData(appCompleteName, appInfo, "sc2", otherAppICCVersion, command, annotations);

        GTLog.DBGPRINTF(16, TAG, "run(): data sent. Result: " + resultMessage + "\n");

        onMessageSent(resultMessage, otherAppICCVersion);
    }
}
