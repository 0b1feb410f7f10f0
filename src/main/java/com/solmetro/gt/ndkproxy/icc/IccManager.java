/*
 * Coordinates message exchange with other applications through one process-wide IccManager.
 * Outgoing service requests and replies go straight to a connected IccConnection, or are queued
 * while a CON_REQ or STREAM_PUSH handshake goes out over the side channel; QueueProcessorThread
 * later drains the queues, started by onServerConnected and onClientConnected. Incoming
 * side-channel messages enter onSideChannelData, which dispatches by MessageType to the methods
 * for connection, activation, certificate-signing, reauth and inter-device commands. Sends and
 * state notifications are wrapped in task objects and posted through the Messenger taken during
 * construction. Connections live in IccConnectionRegistrar keyed by name, and per-peer
 * GTContainerCrypto objects sit in static maps used to encrypt and decrypt secure packages.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import app.activation.ActivationResponse;
import app.activation.IccTarget;
import app.activation.SecureTokenStore;
import app.activation.ServerConfig;
import app.device.compat.GrowableByteBuffer;
import app.icc.control.IccRequestQueue;
import app.zenbedex.ZenbeDexManager;
import app.zenbedex.NodeAddressUtil;
import app.lifecycle.monitor.ForegroundChecker;
import icc.sidechannel.SideChannelSignallingImpl;

import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.icc.migration.AuthDelMigrationResponseHandler;
import com.solmetro.gt.ndkproxy.icc.migration.AuthDelegationMigrationListener;
import com.solmetro.gt.ndkproxy.icc.reauth.client.ReauthRequestToSend;
import com.solmetro.gt.ndkproxy.icc.reauth.client.ReauthResponseToHandle;
import com.solmetro.gt.ndkproxy.icc.reauth.server.ReauthRequestToHandle;
import com.solmetro.gt.ndkproxy.icc.reauth.server.ReauthResponseToSend;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import icc.CsrResponseListener;
import icc.FeatureFlags;
import icc.ForegroundCallback;
import icc.GeneralIccException;
import icc.IccComponentNames;
import icc.IccException;
import icc.IccException.ErrorCode;
import icc.IccIntents;
import icc.IccController.ForegroundPreference;
import icc.IccManagerState;
import icc.IccMessage;
import icc.IdentityVerifier;
import icc.IntHolder;
import icc.MessageType;
import icc.PayloadBuilder;
import icc.ReauthClientListener;
import icc.ProtocolVersion;
import icc.ReauthServerListener;
import icc.ReceiveCallbacks;
import icc.ReceiveListener;
import icc.RequestParams;
import icc.RequestValidator;
import icc.SideChannelRequest;
import icc.StateListener;
import icc.StatusCallback;
import icc.TargetResultListener;
import icc.TransportCallbacks;
import icc.ValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, made by createInstance, and its constructor binds to the service at
 * once, so construction has side effects. Mutable state is guarded by several monitors. The
 * instance monitor covers the queues and the synchronized send and receive entry points.
 * ICC_MANAGER_STATE_LOCK covers _state and its listeners. m_syncSendObject and m_syncReceiveObject
 * cover attachment and message callbacks. Code running under the instance monitor that calls
 * setIccManagerState takes the instance lock first and the state lock second; onSideChannelData
 * does this.
 */
public final class IccManager {
    private static final String TAG = "ICCManager";
    /**
     * These three codes are passed to the auth delegation client listener's deliverData.
     * tryMigrate uses the value 1 for a LOCK action and 5 for a MIGRATE action. processConResp
     * uses 4 when the enterprise users do not match and dispatchStatus reports a non-zero result.
     */
    static final int ICC_ERROR_FAILURE_SECURITY = 1;
    static final int ICC_ERROR_ENTERPRISE_USER_NOT_MATCH = 4;
    static final int ICC_ERROR_SHOULD_MIGRATE_CONTAINER = 5;
    static final long WAIT_TIMEOUT_MS = 20000;

    private static IccManager _instance;

    /**
     * Holds the crypto container for the key exchange in progress with each peer. Keys are
     * application, sender, or sender plus "." plus senderApp, depending on the method. The map is
     * static, so every instance shares it. removeConnection drops the entry under the removed
     * name, and a new request from the same peer replaces the old entry.
     */
    private static final HashMap<String, GTContainerCrypto> _dhContainerStore = new HashMap<String, GTContainerCrypto>();

    /**
     * When processConReq replaces the container for an application, the previous one is kept here.
     * processConResp then tries it if the current container cannot extract the auth key, which
     * covers a response encrypted with the older key pair.
     */
    private static final HashMap<String, GTContainerCrypto> _dhContainerStoreBackup = new HashMap<String, GTContainerCrypto>();

    /**
     * Filled by onClosing with the peer's certificate and keyed by peer id. The client side stores
     * the server certificate and the server side stores the client certificate. sendTo_intraDevice
     * reads it to decide whether a reconnect to the same peer can use STREAM_PUSH instead of a
     * full CON_REQ.
     */
    private static Map<String, byte[]> certificateCache = new HashMap<String, byte[]>();
    /**
     * Filled by onClosing with the connection's enterprise user match flag, keyed like
     * certificateCache. A later STREAM_PUSH in either direction reads it back onto the new
     * connection, and a missing entry counts as false.
     */
    private static Map<String, Boolean> enterpriseMatchCache = new HashMap<String, Boolean>();

    /**
     * Maps a request id to the app that could not be brought to the foreground when that request
     * or reply was sent. isPendingFrontRequest reads and removes the entry, so
     * QueueProcessorThread retries FRONT at most once per id.
     */
    private static final HashMap<String, String> _pendingFrontRequest = new HashMap<String, String>();

    /**
     * Taken from IccServiceStarter during binding. Each task object (request send, JSON send,
     * response send, intent handling, state update) goes through it as Message.obj.
     */
    private Messenger _serviceMessenger;
    private boolean _serviceCallbackReceived;

    /**
     * Set only when instigateServiceBinding creates the service starter. A second binding attempt
     * throws, and sendRequestUsingV2 and sendResponseUsingV2 throw SERVICES_GENERAL while it is
     * false.
     */
    private boolean _boundToService;

    /**
     * Asked to bring this app to the foreground by processFront when a FRONT or CSR_RESP message
     * arrives; it can be read back through getAppControl.
     */
    private ForegroundCallback _appControl;

    /**
     * The listener fields from here through _serviceListener are filled by setters that throw
     * GeneralIccException when the field is already set, so each can be registered once. Nothing
     * in this class clears them again.
     */
    StatusCallback _actDelegClientListener;

    RequestValidator _actDelegServerListener;

    PayloadBuilder _authDelegServerListener;

    TransportCallbacks _authDelegClientListener;

    ReauthServerListener _reauthServerListener;

    ReauthClientListener _reauthClientListener;

    IdentityVerifier _csrServerListener;

    CsrResponseListener _csrClientListener;

    /**
     * Client-side callbacks. They receive replies, errors, attachments and connection events for
     * requests this app sent. sendTo refuses to send with SERVICES_NOT_ALLOWED until this is set,
     * and useStreamPush asks it to check enterprise user numbers.
     */
    ReceiveListener _serviceClientListener;

    /**
     * Server-side callbacks. They receive incoming service requests and supply this app's
     * certificate during a connection request. processConReq throws a RuntimeException if a
     * connect request arrives before this is set.
     */
    ReceiveCallbacks _serviceListener;

    /**
     * Resolves application names into IccTarget values and carries every handshake message. Most
     * send paths call resolveTarget on it, so it must be set through setSideChannelService before
     * any traffic.
     */
    SideChannelSignallingImpl _sideChannel;
    /**
     * Handles destinations and senders for which NodeAddressUtil.isGdWear is true, plus the
     * INTER_DEVICE commands. It is set through setGDWearZenbeDexManager.
     */
    ZenbeDexManager _zenbeDexManager;
    /**
     * Queue of incoming intents, set through setIccRequestQueue. onSideChannelData and
     * processConResp check whether it is empty before choosing a state value, and
     * onSideChannelData asks it to process when work is waiting and it is not locked.
     */
    private IccRequestQueue _iccRequestQueue;

    /**
     * Null until instigateServiceBinding runs. A non-null value keeps a second service starter
     * from being made, and the first starter's messenger stays in use.
     */
    IccServiceStarter serviceStarter = null;

    /**
     * Requests and replies waiting for a connection. They are guarded by the instance monitor,
     * added by the intra-device send and reply paths, and removed by QueueProcessorThread or by
     * the cleanup in sendRequestUsingV2, removeRequestFromQueue and clearQueues.
     */
    private ArrayList<PendingRequest> pendingRequests;
    private ArrayList<PendingResponse> pendingResponses;

    /**
     * True while a QueueProcessorThread runs or is about to start. processPendingRequests reads
     * and sets it under the instance monitor, so at most one drain runs at a time.
     */
    boolean requestQueueProcessingNow;

    /**
     * Guards _state and _stateListeners. It is a separate object from the instance monitor, so the
     * state getters and listener registration do not wait for the synchronized send methods.
     */
    private Object ICC_MANAGER_STATE_LOCK;

    private Set<StateListener> _stateListeners;

    private IccManagerState _state;

    /**
     * Counter behind request ids. It is incremented before use, so the first id ends in _1, and it
     * is only changed from sendTo_intraDevice, which holds the instance monitor.
     */
    private int requestNumber;

    /**
     * Receive-side lock: message and attachment callbacks coming off connections reach the
     * listeners one at a time.
     */
    private Object m_syncReceiveObject;
    /**
     * Send-side lock: requests for outgoing attachment data reach the listeners one at a time,
     * independent of the receive lock.
     */
    private Object m_syncSendObject;

    /**
     * Consulted by tryMigrate. When it is null, a migration response is logged and dropped, and no
     * key is delivered.
     */
    private AuthDelMigrationResponseHandler migrationResponseHandler;
    public void setMigrationResponseHandler(AuthDelMigrationResponseHandler migrationResponseHandler) {
        this.migrationResponseHandler = migrationResponseHandler;
    }

    /**
     * Optional. tryMigrate tells it to start migration, with the auth key and enrolment address,
     * when the handler answers MIGRATE.
     */
    AuthDelegationMigrationListener _authDelMigrationListener = null;
    public void setMigrationstartListener(AuthDelegationMigrationListener _authDelMigrationListener) {
        this._authDelMigrationListener = _authDelMigrationListener;
    }

    /**
     * Passed into every RequestSendTask and ResponseSendTask built here. Its setter accepts one
     * registration.
     */
    private TargetResultListener sideChannelDataSentListener;

    /**
     * Holds the feature-set token. processConReq puts its token into the auth part of a CON_RESP,
     * and processConResp stores a token received in an auth response.
     */
    private SecureTokenStore featureSetBridge;

    public void setFeatureSetBridge(SecureTokenStore featureSetBridge) {
        this.featureSetBridge = featureSetBridge;
    }

    /**
     * Bundle id of the current auth delegate. processConReq declines auth requests when this id
     * starts with the sender, processConResp and tryMigrate deliver auth keys under it, and
     * isAuthDelegateNativeIdPackageMatch compares peer packages against it.
     */
    private String _currentAuthDelegateBundleId;
    public void registerCurrentAuthDelegate(String currAuthDelegateBundleId) {
        _currentAuthDelegateBundleId = currAuthDelegateBundleId;
    }

    // Sends the queued requests and responses once a connection is available
    class QueueProcessorThread extends Thread {
        /**
         * Works on copies of the lists taken before each loop, so items queued while it runs wait for
         * the next pass. Only items added to the processed lists are removed at the end. After a
         * break, the failing item and everything after it stay queued.
         */
        @Override
        public void run() {
            // processPendingRequests sets this flag before starting the thread and starts a new
            // one only while it is false. It is cleared as the last step of run.
            requestQueueProcessingNow=true;

            ArrayList<PendingRequest> processedPendingRequests = new ArrayList<PendingRequest>();
            ArrayList<PendingRequest> queuedRequests;
            synchronized (IccManager.this) {
                // The copy is taken under the instance monitor because sendTo_intraDevice and
                // replyTo_intraDevice add to the live list from other threads while this thread
                // sends.
                queuedRequests = new ArrayList<PendingRequest>(pendingRequests);
            }
            int size = queuedRequests.size();
            for(int i=0;i<size;++i) {
                GTLog.DBGPRINTF(16, TAG, "queueProcessor:run()\n");
                PendingRequest pendingRequest = queuedRequests.get(i);
                // The stored Integer came from priority.ordinal() when the item was queued, and
                // fromValue turns it back into the ForegroundPreference used for the send.
                ForegroundPreference priority = ForegroundPreference.fromValue(pendingRequest.priority);
                try {
                    sendRequestTo(pendingRequest.appName, pendingRequest.requestId, pendingRequest.serviceId, pendingRequest.operation, pendingRequest.payloadType,
                            pendingRequest.bundle, pendingRequest.attachments, priority);
                    processedPendingRequests.add(pendingRequest);
                } catch (IccException e) {
                    // A busy peer gets one retry after a five-second sleep. Whether the retry
                    // succeeds or fails, the request counts as processed and leaves the queue.
                    if (e.getErrorType() == ErrorCode.SERVICES_IN_USE) {
                        try {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:replyTo retrying\n");
                            sleep(5000);
                            sendRequestTo(pendingRequest.appName, pendingRequest.requestId, pendingRequest.serviceId, pendingRequest.operation, pendingRequest.payloadType,
                                    pendingRequest.bundle, pendingRequest.attachments, priority);
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule retry success ***\n");
                        } catch(Throwable t) {
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule retry fail ***\n");
                        }
                        processedPendingRequests.add(pendingRequest);
                    } else if (e.getErrorType() == ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND) {
                        // isPendingFrontRequest removes the entry it returns, so a later failure
                        // for the same id finds nothing and goes down the error branch.
                        String targetApp = isPendingFrontRequest(pendingRequest.requestId);
                        if (targetApp != null) {
                            try {
                                GTLog.DBGPRINTF(16, TAG, "queueProcessor:bringtoFront retrying\n");
                                sleep(1000);
                                // FRONT is sent with the foreground check on and
                                // clearOldConnection false. If this process is still in the
                                // background the call throws without removing any connection; the
                                // throw is swallowed and the request still counts as processed.
                                sendRequestUsingV2(targetApp, null, false, false, true, null, MessageType.FRONT,
                                null, false);
                            } catch(Throwable t) {
                                GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule bringtoFront fail ***");
                            }
                            processedPendingRequests.add(pendingRequest);
                        } else {
                            // The local error is sent before removeConnection because
                            // sendLocalIccErrorMessage reads the request id through the connection
                            // that is about to be removed.
                            sendLocalIccErrorMessage(true, pendingRequest.appName, "error sending request: " + e.getMessage());
                            removeConnection(pendingRequest.appName);
                            break;
                        }
                    } else {
                        GTLog.DBGPRINTF(12, TAG, "queueProcessor:sendTo caught exception: " + e.getMessage() + " " + e + "\n");
                        sendLocalIccErrorMessage(true, pendingRequest.appName, "error sending request: " + e.getMessage());
                        removeConnection(pendingRequest.appName);
                        break;
                    }
                } catch (Exception e) {
                    GTLog.DBGPRINTF(13, TAG, "*** throwable not GTServicesException ***");
                }
            }
            synchronized (IccManager.this) {
                pendingRequests.removeAll(processedPendingRequests);
            }
            GTLog.DBGPRINTF(12, TAG, "queueProcessor:count after clear"+pendingRequests.size()+"\n");
            ArrayList<PendingResponse> processedPendingResponses = new ArrayList<PendingResponse>();
            ArrayList<PendingResponse> queuedResponses;
            synchronized (IccManager.this) {
                queuedResponses = new ArrayList<PendingResponse>(pendingResponses);
            }
            size = queuedResponses.size();
            for(int i=0;i<size;++i) {
                PendingResponse pendingResponse = queuedResponses.get(i);
                ForegroundPreference priority = ForegroundPreference.fromValue(pendingResponse.priority);
                    try {
                        sendReplyTo(pendingResponse.appName, pendingResponse.bundle, priority,
                                pendingResponse.attachments, pendingResponse.requestId);
                        processedPendingResponses.add(pendingResponse);
                    } catch(IccException e)  {
                        // Same rule as for requests: one retry after five seconds, then the reply
                        // is dropped from the queue whatever the outcome.
                        if (e.getErrorType() == ErrorCode.SERVICES_IN_USE) {
                            try {
                                GTLog.DBGPRINTF(16, TAG, "queueProcessor:replyTo retrying\n");
                                sleep(5000);
                                sendReplyTo(pendingResponse.appName, pendingResponse.bundle, priority,
                                        pendingResponse.attachments, pendingResponse.requestId);
                            } catch(Throwable t) {
                            }
                            processedPendingResponses.add(pendingResponse);
                        } else if (e.getErrorType() == ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND) {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:SERVICES_SENDING_APP_IN_BACKGROUND\n");
                            // sendReplyTo raises this only after the reply has gone out and
                            // bringToFront failed, and it stores the request id in
                            // _pendingFrontRequest first, so the lookup here normally finds the
                            // target app.
                            String targetApp = isPendingFrontRequest(pendingResponse.requestId);
                            if (targetApp != null) {
                                try {
                                    GTLog.DBGPRINTF(16, TAG, "queueProcessor:bringtoFront retrying\n");
                                    sleep(1000);
                                    sendRequestUsingV2(targetApp, null, false, false, true, null, MessageType.FRONT,
                                    null, false);
                                } catch(Throwable t) {
                                    GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule bringtoFront fail ***");
                                }
                                processedPendingResponses.add(pendingResponse);
                            } else {
                                sendLocalIccErrorMessage(true, pendingResponse.appName, "error sending request: " + e.getMessage());
                                removeConnection(pendingResponse.appName);
                                break;
                            }
                        } else {
                            GTLog.DBGPRINTF(12, TAG, "queueProcessor:replyTo caught exception: " + e + "msg: " + e.getMessage() + " " + e + "\n");
                            // Unlike the other failure paths, a generic reply failure is reported
                            // with isClient false, so it reaches the server listener rather than
                            // the client listener.
                            sendLocalIccErrorMessage(false, pendingResponse.appName, "error sending response: " + e.getMessage());
                            removeConnection(pendingResponse.appName);
                            break;
                        }
                    }
            }
            synchronized (IccManager.this) {
                // The flag is cleared in the same monitor block as the removal, so
                // processPendingRequests cannot start a new drain until the queues reflect this
                // pass.
                pendingResponses.removeAll(processedPendingResponses);
                requestQueueProcessingNow=false;
            }
        }
    }

    /**
     * Returns the shared state object itself, not a snapshot, while holding the state lock only
     * for the read.
     */
    public IccManagerState getIccManagerState() {
        GTLog.DBGPRINTF(16, TAG, " getIccManagerState() IN\n");
        synchronized(ICC_MANAGER_STATE_LOCK) {
            GTLog.DBGPRINTF(16, TAG, " getIccManagerState() OUT\n");
            return _state;
        }
    }

    /**
     * Updates the state under the state lock and posts one StateUpdateTask per registered listener
     * through the service Messenger, instead of calling listeners directly. A failed post is only
     * logged, and the state change itself stands.
     */
    public void setIccManagerState(int state) {
        GTLog.DBGPRINTF(16, TAG, " setIccManagerState() IN\n");
        synchronized(ICC_MANAGER_STATE_LOCK) {
            _state.setState(state);
            Iterator<StateListener> stateItr = _stateListeners.iterator();
            while(stateItr.hasNext()) {
                StateListener listener = stateItr.next();
                StateUpdateTask updateState = new StateUpdateTask(listener, _state);
                Message msg = Message.obtain();
                msg.obj = updateState;
                try {
                    _serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    GTLog.DBGPRINTF(12, TAG, "setIccManagerState Queuing updateState TaskSending Exception: " + e.toString() + "\n");
                }
            }
        }
        GTLog.DBGPRINTF(16, TAG, " setIccManagerState() OUT\n");
    }

    /**
     * _stateListeners is a HashSet, so adding the same listener twice registers it once, and one
     * remove call drops it.
     */
    public void addIccManagerStateListener(StateListener listener) {
        GTLog.DBGPRINTF(16, TAG, " addIccManagerStateListener() IN\n");
        synchronized(ICC_MANAGER_STATE_LOCK) {
            _stateListeners.add(listener);
        }
        GTLog.DBGPRINTF(16, TAG, " addIccManagerStateListener() OUT\n");
    }

    public void removeIccManagerStateListener(StateListener listener) {
        GTLog.DBGPRINTF(16, TAG, " removeIccManagerStateListener() IN\n");
        synchronized(ICC_MANAGER_STATE_LOCK) {
            _stateListeners.remove(listener);
        }
        GTLog.DBGPRINTF(16, TAG, " removeIccManagerStateListener() OUT\n");
    }

    public boolean checkStateListener(StateListener listener) {
        boolean found;
        GTLog.DBGPRINTF(16, TAG, " checkStateListener() IN\n");
        synchronized(ICC_MANAGER_STATE_LOCK) {
            found = _stateListeners.contains(listener);
        }
        GTLog.DBGPRINTF(16, TAG, " checkStateListener() OUT\n");
        return found;
    }

    /**
     * Not synchronized itself. Its only caller, shutDownICC, holds the instance monitor while
     * calling it.
     */
    private void clearQueues() {
        pendingRequests.clear();
        pendingResponses.clear();
    }

    /**
     * Snapshot of the sendTo arguments, kept until a connection is up. requestId is the one
     * already returned to the caller, so the eventual send and any errors match it. priority holds
     * the ForegroundPreference ordinal.
     */
    private class PendingRequest {
        public String appName;
        public String requestId;
        public String serviceId;
        public String operation;
        public String payloadType;
        public Bundle bundle;
        public Integer priority;
        public String[] attachments;

        PendingRequest(String appName, String requestId, String serviceId, String operation, String payloadType, Bundle bundle, String[] attachments,
                Integer priority) {
            this.appName = appName;
            this.requestId = requestId;
            this.serviceId = serviceId;
            this.operation = operation;
            this.payloadType = payloadType;
            this.bundle = bundle;
            this.priority = priority;
            this.attachments = attachments;

        }

    }

    /**
     * Snapshot of a reply waiting for a connection. The requestId is the one being answered and is
     * written into the reply JSON when it is finally sent.
     */
    private class PendingResponse {
        public String appName;
        public String requestId;
        public Bundle bundle;
        public Integer priority;
        public String[] attachments;

        PendingResponse(String appName, String requestId, Bundle bundle, String[] attachments,
                Integer priority) {
            this.appName = appName;
            this.requestId = requestId;
            this.bundle = bundle;
            this.priority = priority;
            this.attachments = attachments;

        }

    }

    private IccManager() {}

    /**
     * Queues, locks and state are created before binding because instigateServiceBinding stores
     * the Messenger that setIccManagerState and every send use.
     */
    private IccManager(ForegroundCallback appControl) {
        _appControl = appControl;
        pendingRequests = new ArrayList<PendingRequest>(4);
        pendingResponses = new ArrayList<PendingResponse>(4);
        requestQueueProcessingNow = false;
        ICC_MANAGER_STATE_LOCK=new Object();
        m_syncSendObject = new Object();
        m_syncReceiveObject = new Object();


        _stateListeners = new HashSet<StateListener>();
        _state = new IccManagerState();
        instigateServiceBinding();
    }

    /**
     * Throws if already bound. It starts an IccServiceStarter only when none exists yet, takes
     * that starter's messenger, and sets _boundToService only in that branch.
     */
    private void instigateServiceBinding() {
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() IN:\n");

        if (_boundToService) {
           GTLog.DBGPRINTF(12, TAG, "IccManager.instigateServiceBinding() - called when already bound.\n");
           throw new RuntimeException("instigateServiceBinding() called when already bound");
        }

        // Service connection.
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() starting...\n");
        if(serviceStarter == null) {
            serviceStarter = new IccServiceStarter();
            serviceStarter.startService();
            _serviceMessenger = serviceStarter.messenger;
            _boundToService = true;
        }
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() ...bound\n");
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() OUT\n");

    }

    /**
     * Asks ForegroundChecker. doubleForegroundCheck and sendRequestUsingV2 use this as the second
     * opinion when GTUtils.isMyProcessInUIForeground reports background.
     */
    public boolean isForeground() {
        boolean foreground = ForegroundChecker.getInstance().isForeground();
        GTLog.DBGPRINTF(16, TAG, "IccManager::isForeground() = "+foreground+"\n");
    	return foreground;
    }

    public boolean isBackground() {
    	return !isForeground();
    }

    /**
     * Decides whether an incoming intent should get a container error instead of being processed.
     * The state is checked only for a CON_REQ with authorize explicitly false, or for any
     * STREAM_PUSH; then any non-zero getErrorForContainerState result means yes. Example: a
     * CON_REQ with authorize false on a wiped container returns true, the same with authorize true
     * returns false, and a missing authorize value also returns false. Intents with no recognised
     * command type return false.
     */
    public static boolean shouldRespondWithContainerError(Intent intent, FeatureFlags state) {
        MessageType commandType = IccIntents.getIccCommandType(intent.getData());
        if (commandType == null) {
            return false;
        }

        boolean shouldSpecificallyCheck;
        switch (commandType) {
            case CON_REQ:
                // A CON_REQ intent that cannot be parsed is never answered with a container error.
                RequestParams requestParams = IccIntents.parseReceivedIntent(intent, null);
                if (requestParams == null) {
                    return false;
                } else {
                    Boolean shouldAuthorize = (Boolean) requestParams.extras.get("authorize");
                    shouldSpecificallyCheck = shouldAuthorize != null && !shouldAuthorize.booleanValue();
                }
                break;
            case STREAM_PUSH:
                shouldSpecificallyCheck = true;
                break;
            default:
                shouldSpecificallyCheck = false;
                break;
        }

        return shouldSpecificallyCheck && getErrorForContainerState(state) != 0;
    }

    /**
     * Checks in priority order, wiped, then remote locked, then not activated, so a wiped and
     * unactivated container yields 510. Zero means no error; callers test > 0 or != 0.
     */
    public static int getErrorForContainerState(FeatureFlags state) {
        if (state.isWiped()) {
            // Error: Application wiped
            return 510;
        } else if (state.isRemoteLocked()) {
            // Error: Application remote locked
            return 509;
        } else if (!state.isActivated()) {
            // Error: Application not activated
            return 504;
        }

        return 0;
    }


    /*
     * Creates the single IccManager instance if it does not exist yet.
     */
    public static synchronized IccManager createInstance(ForegroundCallback appControl) {
        GTLog.DBGPRINTF(16, TAG, "+ createInstance()\n");
        // A later call returns the first instance and ignores its appControl argument. The
        // class-level lock keeps two threads from both constructing and binding.
        if (_instance == null) {
            _instance = new IccManager(appControl);
        }
        GTLog.DBGPRINTF(16, TAG, "- createInstance()\n");
        return _instance;
    }

    /**
     * Throws instead of creating, so createInstance must have run first. processConReq also
     * reaches the same singleton through this method.
     */
    public static synchronized IccManager getInstance() {
        GTLog.DBGPRINTF(19, TAG, "+ getInstance()\n");
        if (_instance == null) {
            throw new RuntimeException("IccManager hasn't yet been created.");
        }
        GTLog.DBGPRINTF(19, TAG, "- getInstance()\n");
        return _instance;
    }

    public Messenger getServiceMessenger() {
        return _serviceMessenger;
    }

    /*
     * Set callback to server listener for ICC service
     */
    public void setServiceListener(ReceiveCallbacks serviceListener) throws GeneralIccException{
        // A second registration throws GeneralIccException rather than replacing the first
        // listener; the other throwing setters below follow the same rule.
        if (_serviceListener == null) {
            _serviceListener = serviceListener;
        } else {
            throw new GeneralIccException();
        }
    }

    /*
     * Set callback to client listener for ICC service
     */
    public void setServiceClientListener(ReceiveListener serviceClientListener) throws GeneralIccException{
        if (_serviceClientListener == null) {
            _serviceClientListener = serviceClientListener;
        } else {
            throw new GeneralIccException();
        }
    }

    /*
     * Set callback to client listener for ICC service that will occur when a side channel message is sent
     */
    public void setOnSideChannelDataSentListener(TargetResultListener sdClientListener) throws GeneralIccException{
        if (sideChannelDataSentListener == null) {
            sideChannelDataSentListener = sdClientListener;
        } else {
            throw new GeneralIccException();
        }
    }

    /*
     * Set ActivationDelegationClientListener for ICC activation delegation service
     */
    public void setActivationDelegationClientListener(StatusCallback serverClientListener)
     throws GeneralIccException {
        GTLog.DBGPRINTF(16, TAG, "setActivationDelegationClientListener(): listener: "+serverClientListener+"\n");
        if (_actDelegClientListener != null) throw new GeneralIccException();
        _actDelegClientListener = serverClientListener;
    }

    public void setActivationDelegationServerListener(RequestValidator serverListener)
     throws GeneralIccException {
        GTLog.DBGPRINTF(16, TAG, "setActivationDelegationServerListener(): listener: "+serverListener+"\n");
        if (_actDelegServerListener != null) throw new GeneralIccException();
        _actDelegServerListener = serverListener;
    }

    public void setClientAuthDelegationListener(TransportCallbacks authDeleListener) throws GeneralIccException{
        GTLog.DBGPRINTF(16, TAG, "setClientAuthDelegationListener(): listener: "+authDeleListener+"\n");
        if (_authDelegClientListener != null) {
            throw new GeneralIccException();
        } else {
            _authDelegClientListener = authDeleListener;
        }
    }

    public TransportCallbacks getAuthDelegationClientListener() {
        return _authDelegClientListener;
    }

    public void setServerAuthDelegationListener(PayloadBuilder serverListener) throws GeneralIccException {
        GTLog.DBGPRINTF(16, TAG, "setServerAuthDelegationListener(): listener: "+serverListener+"\n");
        if (_authDelegServerListener != null) throw new GeneralIccException();
        _authDelegServerListener = serverListener;
    }

    public PayloadBuilder getAuthDelegationServerListener() {
        return _authDelegServerListener;
    }

    /**
     * Returns the live static map itself, so changes made by a caller are seen by every method
     * here and by removeConnection.
     */
    public HashMap<String, GTContainerCrypto> getDHStore() {
        return _dhContainerStore;
    }

    public HashMap<String, GTContainerCrypto> getDHStoreBackup() {
        return _dhContainerStoreBackup;
    }

    public void setReauthClientListener(ReauthClientListener reauthClientListener) throws GeneralIccException {
        GTLog.DBGPRINTF(16, TAG, "setReauthClientListener(): listener: "+reauthClientListener+"\n");
        if (_reauthClientListener != null) throw new GeneralIccException();
        _reauthClientListener = reauthClientListener;
    }

    public ReauthClientListener getReauthClientListener() {
        return _reauthClientListener;
    }

    public void setReauthServerListener(ReauthServerListener reauthServerListener) throws GeneralIccException {
        GTLog.DBGPRINTF(16, TAG, "setReauthServerListener(): listener: "+reauthServerListener+"\n");
        if (_reauthServerListener != null) throw new GeneralIccException();
        _reauthServerListener = reauthServerListener;
    }

    public ReauthServerListener getReauthServerListener() {
        return _reauthServerListener;
    }

    public void setCertificateSigningRequestClientListener(CsrResponseListener csrClientListener)
     throws GeneralIccException
    {
        GTLog.DBGPRINTF(16, TAG, "setCertificateSigningRequestClientListener(): listener: "+csrClientListener+"\n");
        if (_csrClientListener != null) throw new GeneralIccException();
        _csrClientListener = csrClientListener;
    }

    public void setCertificateSigningRequestServerListener(IdentityVerifier csrServerListener)
     throws GeneralIccException
    {
        GTLog.DBGPRINTF(16, TAG, "setCertificateSigningRequestServerListener(): listener: "+csrServerListener+"\n");
        if (_csrServerListener != null) throw new GeneralIccException();
        _csrServerListener = csrServerListener;
    }

    public ForegroundCallback getAppControl() {
        return _appControl;
    }
    /*
     * Registers a new connection object for the application
     */
    IccConnection createAndAddConnection(String appName, boolean isClient) {
        GTLog.DBGPRINTF(16, TAG, "createAndAddConnection application ="+appName+"\n");
        // Reuses any connection connectionForApp already finds, including matches through the
        // service-name rules, so isClient only takes effect when a new object is made and
        // registered under appName.
        IccConnection newConnection = connectionForApp(appName);
        if (newConnection == null) {
            GTLog.DBGPRINTF(16, TAG, "createAndAddConnection isClient="+isClient+"\n");
            newConnection = new IccConnection(appName, this, isClient);
            IccConnectionRegistrar.getInstance().put(appName, newConnection);
        }
        return newConnection;
    }

    /*
     * Deregisters a connection object and closes it
     */
    public static void removeConnection(String appName) {
        GTLog.DBGPRINTF(16, TAG, "+ removeConnection("+appName+")\n");
        IccConnection connection = connectionForApp(appName);

        if (connection != null) {
            // Removing by value drops every key that maps to this connection object, including
            // aliases added by connectionForAppOrPackage, not just appName.
            IccConnectionRegistrar.getInstance().values().removeAll(Collections.singleton(connection));
            connection.close();
        }

        // The crypto container under appName is dropped even when no connection existed, so a
        // later response for this name finds no container.
        _dhContainerStore.remove(appName);
        GTLog.DBGPRINTF(16, TAG, "- removeConnection("+appName+") removed="+((connection==null)?"no":"yes")+"\n");
    }

    /**
     * Looks up the exact name first; a null name gives null. Failing that, it walks
     * IccComponentNames.SERVICE_NAMES in order. If the name contains a service name, the part
     * before its last occurrence is looked up and the search stops whether or not that hit.
     * Otherwise the name with the service name appended is tried. Example: for "x" + S with S in
     * SERVICE_NAMES, key "x" is tried; for plain "x", keys "x" + S are tried for each S until one
     * exists.
     */
    public static IccConnection connectionForApp(String application) {

        GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp IN: Application: " + application +"\n");
        if (application == null) {
            GTLog.DBGPRINTF(13, TAG, "IccManager.connectionForApp application == null"+"\n");
            return null;
        }

        IccConnection connection = null;

        HashMap<String, IccConnection> currentSessions = IccConnectionRegistrar.getInstance();

        connection = currentSessions.get(application);
        if (connection == null) {
            for (String serviceName : IccComponentNames.SERVICE_NAMES) {
                int serviceNameLoc = application.lastIndexOf(serviceName);
                if (serviceNameLoc != -1)
                {
                    application = application.substring(0, serviceNameLoc);
                    connection = currentSessions.get(application);
                    GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp : package name = "+application+"\n");
                    break;
                } else {
                    String activity = application.concat(serviceName);
                    connection = currentSessions.get(activity);
                    if (connection != null) {
                        GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp: matched connection: "+activity+"\n");
                        break;
                    }
                }
            }
        }

        return connection;
    }

    /**
     * Falls back to the package-name key. When that hits, it also stores the connection under
     * application, so later connectionForApp calls find it directly. removeConnection's removal by
     * value drops that alias together with the connection.
     */
    static IccConnection connectionForAppOrPackage(String application, String packageName) {
        IccConnection conn = connectionForApp(application);

        if (conn == null) {
            HashMap<String, IccConnection> currentSessions = IccConnectionRegistrar.getInstance();
            conn = currentSessions.get(packageName);

            if (conn != null) {
                currentSessions.put(application, conn);
            }
        }
        return conn;
    }

   /*
    * Sends a service request to the destination application.
    *
    * @return The request identification handle.
    */
    public synchronized String sendTo(String destination, String serviceId, String opId,
            String payloadType, Bundle data, String[] attachments, ForegroundPreference priority) throws IccException {
        // Rejects a null destination, service, operation or payload type. Refuses until the client
        // listener is set. Inter-device destinations go through ZenbeDexManager. Synchronized
        // on the instance, like sendTo_intraDevice and sendReplyTo.
        String requestID = null;

        if ((destination == null) || (serviceId== null) || (opId==null) || (payloadType ==null)) {
            throw new IccException(ErrorCode.SERVICES_INVALID_PARAMS);
        } else if (_serviceClientListener == null) {
            throw new IccException(ErrorCode.SERVICES_NOT_ALLOWED);
        }

        if (NodeAddressUtil.isGdWear(destination)) {
            requestID = _zenbeDexManager.requestRemoteActivation(destination, serviceId, opId, payloadType, data, attachments, priority);
        } else {
            requestID = sendTo_intraDevice(destination, serviceId, opId, payloadType, data, attachments, priority);
        }

        return requestID;
    }

    /**
     * Returns a request id of the form fullName_serviceId_counter, so the seventh request to
     * target A for service svc is "A_svc_7". With a connected socket the request is sent at once.
     * Otherwise a handshake goes out and the request is queued for QueueProcessorThread. The
     * handshake is STREAM_PUSH when an existing, unclosed connection has a cached certificate and
     * useStreamPush agrees, and CON_REQ otherwise. A handshake refused by
     * checkAndSetConnectionTimestamp still leaves the request queued.
     */
    @SuppressLint("DefaultLocale")
    private synchronized String sendTo_intraDevice(String destination, String serviceId, String opId, String payloadType, Bundle data, String[] attachments,
            ForegroundPreference priority) throws IccException {
        boolean doConReq = false;
        boolean newConnection = false;
        String requestId = null;
        GTLog.DBGPRINTF(16, TAG, "sendTo("+destination+") IN\n");
        final IccTarget iccTarget = _sideChannel.resolveTarget(destination);

        // handleApplicationNotInstalled always throws SERVICES_APP_NOT_FOUND, so nothing below
        // runs for a destination that cannot be resolved.
        if (!iccTarget.isFound()) {
            handleApplicationNotInstalled(destination);
        }

        final String mainKey = iccTarget.getFullName(); // connection key

        IccConnection connection = connectionForApp(mainKey);

        // Cache entries are written by onClosing when an earlier connection to the same peer
        // closed. A freshly created connection never uses them, because newConnection forces the
        // CON_REQ branch.
        byte[] cachedServerCertificate = certificateCache.get(mainKey);
        Boolean cachedEnterpriseUserMatch = enterpriseMatchCache.get(mainKey);

        if(connection == null)
        {
            GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") IN connection is null\n");
            //no existing connection, create new connection object.
            connection = createAndAddConnection(mainKey, true);
            // set the target for the first time use.
            connection.setReplyData(mainKey, mainKey, mainKey);
            doConReq = true;
            newConnection = true;

        } else
        {
            if(!connection.isSocketConnected()) {

                GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") IN connection isSocketConnected = false\n");
                doConReq = true;
            } else {
                GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") IN connection noReconnect\n");
            }
        }
        GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") IN connection reconnectionRequired:" + doConReq+"\n");

        // set request ID
        requestId = String.format("%s_%s_%d", mainKey, serviceId, getNewRequestNumber());

        if(doConReq) {
            GTLog.DBGPRINTF(16, TAG, "sendTo() socket not connected\n");
            // When the timestamp check refuses, no handshake is sent, but the request below is
            // still queued and waits for a later connection.
            if (connection.checkAndSetConnectionTimestamp()) {
                if(!newConnection && cachedServerCertificate !=null && !connection.isClosed() &&
                        useStreamPush(priority,connection.getServiceBundleId(),cachedServerCertificate)) {
                    GTLog.DBGPRINTF(16, TAG, "sendTo() stream_push\n");
                    // The cached peer certificate becomes clientCert because, after
                    // setClientState(false), this side acts as server, and onServerConnected
                    // compares the certificate the connecting peer presents against clientCert.
                    connection.clientCert = cachedServerCertificate;
                    connection.setEnterpriseUserMatch(cachedEnterpriseUserMatch != null ? cachedEnterpriseUserMatch : false);
                    connection.setClientState(false);
                    sendRequestUsingV2(mainKey, iccTarget, true, false, true, null, MessageType.STREAM_PUSH, requestId);
                } else {
                    GTLog.DBGPRINTF(16, TAG, "sendTo() con_req\n");
                    // Recording the id before any socket exists lets getLastRequestID tag
                    // handshake errors, such as a failed connect in processConResp, with this
                    // request.
                    connection.lastSentRequestID = requestId;
                    GTLog.DBGPRINTF(16, TAG, "sendTo() lastSentRequestID:(" + connection.lastSentRequestID+ "\n");
                    sendConRequest(mainKey, true, false, true, requestId, iccTarget);
                }
            } else {
                GTLog.DBGPRINTF(13, TAG, "sendTo() connection attempts too close together\n");
            }

            // queue the request.
            addRequestToQueue(new PendingRequest(mainKey, requestId, serviceId, opId, payloadType, data, attachments,
                    priority.ordinal()));
            GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") OUT\n");
            return requestId;
        }
        GTLog.DBGPRINTF(16, TAG, "sendTo("+mainKey+") OUT\n");
        // Connected sockets skip the queue entirely, and the same id is returned through
        // sendRequestTo.
        return sendRequestTo(mainKey, requestId, serviceId, opId, payloadType,
                data, attachments, priority);
    }

    /**
     * Sends over an existing connection and returns the given requestId; with no connection it
     * throws SERVICES_GENERAL. With PreferPeerInForeground it first asks the peer to come to the
     * front. If that fails, the id is remembered in _pendingFrontRequest and the request is still
     * sent.
     */
    private String sendRequestTo(String appName, String requestId, String serviceId, String opId,
            String payloadType, Bundle data, String[] attachments, ForegroundPreference priority) throws IccException {
        String lastSentRequestID = null;

        final IccConnection connection = connectionForApp(appName);

        if (connection == null)
        {
            GTLog.DBGPRINTF(12, TAG, "sendRequestTo no connection for "+appName+"\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL);
        }
        if (priority == ForegroundPreference.PreferPeerInForeground) {
            try {
                bringToFront(appName);
            } catch (IccException e) {
                // remember the request so that the peer can be brought to front later
                _pendingFrontRequest.put(requestId, appName);

                GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appName + " ) OUT: sending application in background\n\n");
            }
        }
        // Recorded before the send, so an error raised on the connection afterwards can be tied to
        // this request by getLastRequestID.
        connection.lastSentRequestID = requestId;
        lastSentRequestID = requestId;
        GTLog.DBGPRINTF(16, TAG, "sendRequestTo() requestID: " + lastSentRequestID+"\n");

        sendIccRequest(appName, lastSentRequestID, serviceId, opId, payloadType, data, attachments, connection);
            return lastSentRequestID;
    }

    /**
     * Not synchronized itself; its only caller, sendTo_intraDevice, holds the instance monitor.
     */
    private int getNewRequestNumber() {
        requestNumber++;
        return requestNumber;
    }

   /*
    * Send an ICC Request
    */
    private void sendIccRequest(String appName, String requestID, String serviceId, String opID,
            String payloadType, Bundle data, String[] attrs, IccConnection connection ) throws IccException{

        Object payLoad = null;

        // Only the value under GDBundlePayLoad is sent. Other bundle entries are ignored, and a
        // null bundle sends a null payload.
        if(data != null) {
            payLoad = data.get("GDBundlePayLoad");
        }

        JSONObject message = null;
        try {
            message = IccJsonCommandProcessor.constructICCRequestJson(requestID, serviceId, opID, payloadType, payLoad);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendIccRequest() caught JSON exception" + e.getMessage() + "\n");
            throw new IccException(ErrorCode.SERVICES_INVALID_PARAMS);
        }

        Message msg = Message.obtain();

        // The JSON and attachment names are handed to IccJsonMessageSendTask and posted through
        // the Messenger, so the socket write happens when the task runs, which may be after this
        // method returns.
        IccJsonMessageSendTask sendMessageTask = new IccJsonMessageSendTask(connection, message, attrs);

        msg.obj = sendMessageTask;
        try {
            _serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed post resets the state to 0 and reaches the caller as SERVICES_GENERAL.
            setIccManagerState(0);
            GTLog.DBGPRINTF(12, TAG, "sendIccRequest( " + appName + " ) Sending Exception: " + e.toString() + "\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL);
        }

    }

    /*
     * Brings the application to the foreground
     */
    public void bringToFront(String appName) throws IccException {

        // Sends FRONT with the foreground check on and clearOldConnection false. From a background
        // process it throws SERVICES_SENDING_APP_IN_BACKGROUND without touching connections or
        // queues.
        sendRequestUsingV2(appName, null, false, false, true, null, MessageType.FRONT,
                null, false);
    }

   /*
    * reply to previously received connection
    */
    public void replyTo(String application, Bundle response, ForegroundPreference priority,
            String[] attrs, String requestID) throws IccException {
        // Inter-device applications are answered through ZenbeDexManager, all others through
        // replyTo_intraDevice.
        if(NodeAddressUtil.isGdWear(application))
            _zenbeDexManager.replyToZenbeDex(application, response, priority, attrs, requestID);
        else
            replyTo_intraDevice(application, response, priority, attrs, requestID);
    }

    /**
     * Finds the connection by name, then by the resolved target's activity name, and finally
     * creates a client-side one. With a connected socket it replies at once through sendReplyTo.
     * Otherwise it starts a handshake and queues the reply. The handshake is STREAM_PUSH when both
     * certificates are present and non-empty and useStreamPush agrees, and CON_REQ otherwise.
     */
    public void replyTo_intraDevice(String application, Bundle response, ForegroundPreference priority,
            String[] attrs, String requestID) throws IccException {
        GTLog.DBGPRINTF(16, TAG, "replyTo() IN\n");
        IccConnection connection = connectionForApp(application);

        IccTarget iccTarget = _sideChannel.resolveTarget(application);

        if (iccTarget != null && connection == null) {
            connection = connectionForApp(iccTarget.getActivityName());
            if (connection == null) {
                // create a connection
                connection = createAndAddConnection(application, true);
            }
        }

        if ((application == null) || (connection == null)) {
            throw new IccException(ErrorCode.SERVICES_INVALID_PARAMS);
        } else {
            if(!connection.isSocketConnected()) {
                // try connecting
                if(connection.clientCert != null && connection.clientCert.length > 0
                        && connection.serverCert != null && connection.serverCert.length > 0
                        && useStreamPush(priority,connection.getServiceBundleId(),connection.clientCert)) {
                    // The stored priority becomes NoForegroundPreference, so when the queued reply
                    // is finally sent it will not ask the peer to come to the front.
                    priority = ForegroundPreference.NoForegroundPreference;
                    sendRequestUsingV2(application, null, true, false, true, null,
                            MessageType.STREAM_PUSH, requestID);
                } else {
                    sendConRequest(application, true, false, true, requestID, null);
                }
                // Reached only if the handshake send did not throw; the reply then waits for
                // QueueProcessorThread once the connection comes up.
                addResponseToQueue(new PendingResponse(application,requestID,response,attrs,priority.ordinal()));            }
            else {
                sendReplyTo(application, response, priority, attrs, requestID);
            }
        }
        GTLog.DBGPRINTF(16, TAG, "replyTo() OUT\n");
    }

    private synchronized void addRequestToQueue(PendingRequest request) {
        pendingRequests.add(request);
    }

    /**
     * Matches by substring in either direction. Removing "pkg" drops requests for "pkg.Svc", and
     * removing "pkg.Svc" drops requests queued under "pkg". It is used when a peer reports
     * container errors 504, 509 or 510.
     */
    private synchronized void removeRequestFromQueue(String appName) {
        Iterator<PendingRequest> pendingRequests_iterator = pendingRequests.iterator();
        while (pendingRequests_iterator.hasNext())
        {
            PendingRequest pendingRequest = pendingRequests_iterator.next();
            if (pendingRequest.appName.contains(appName)
                    || appName.contains(pendingRequest.appName)) {
                pendingRequests_iterator.remove();
            }
        }
    }

    private synchronized void addResponseToQueue(PendingResponse response) {
        pendingResponses.add(response);
    }

    /**
     * Starts a drain thread only when none is running. The flag is set here, under the instance
     * monitor and before start, so two quick calls cannot start two threads.
     */
    public synchronized void processPendingRequests() {

        if(!requestQueueProcessingNow) {
            requestQueueProcessingNow = true;
            (new QueueProcessorThread()).start();
        }
    }

    public void setIccRequestQueue(IccRequestQueue _iccRequestQueue) {
        this._iccRequestQueue = _iccRequestQueue;
    }

    /**
     * Needs setIccRequestQueue to have been called first; the intent and caller are handed to that
     * queue unchanged.
     */
    public synchronized void addToQueue(Intent intent, ComponentName callingComponent) {
        _iccRequestQueue.queueIntent(intent, callingComponent);
    }

    public void processIncomingIntent(Intent intent, ComponentName callingComponent) {

    	processIncomingIntent(intent,null, callingComponent);
    }

    /**
     * Wraps the intent in IccIntentHandlerTask and posts it. The state is set to 2 only when the
     * post succeeded; a failed post is logged and nothing else changes.
     */
    public void processIncomingIntent(Intent intent, FeatureFlags state, ComponentName callingComponent) {

    	GTLog.DBGPRINTF(16, TAG, "processIncomingIntent() IN\n");
        IccIntentHandlerTask iccIntentTaskHandler = new IccIntentHandlerTask(intent,
                this, callingComponent, _sideChannel, state);

        Message msg = Message.obtain();
        msg.obj = iccIntentTaskHandler;
        try {
            _serviceMessenger.send(msg);
        } catch (RemoteException e) {
            GTLog.DBGPRINTF(12, TAG, "processIncomingIntent() ERROR " +e.getMessage()+"\n");
            return;
        }
        setIccManagerState(2);
        GTLog.DBGPRINTF(16, TAG, "processIncomingIntent() OUT\n");
    }

    /**
     * Treats the process as foreground if either GTUtils.isMyProcessInUIForeground or
     * ForegroundChecker says so. ForegroundChecker is asked only when the first check reports
     * background.
     */
    public boolean doubleForegroundCheck() {
        boolean isForeground = GTUtils.isMyProcessInUIForeground();
        if (!isForeground) {
            if (isForeground()) {
                isForeground= true;
                GTLog.DBGPRINTF(13, TAG, "Assume foreground on recheck \n");
            }
        }
        return isForeground;
    }

    /**
     * This overload passes clearOldConnection true, so a failed foreground check also removes the
     * connection and the matching queued request.
     */
    public void sendRequestUsingV2(String appName, IccTarget theTarget, boolean connect,
            boolean authorize, boolean callBackTime, Map<String,Object> args, MessageType msgType, String reqID) throws IccException {

        sendRequestUsingV2(appName, theTarget, connect, authorize, callBackTime, args, msgType, reqID, true);

    }

    /**
     * Common path for every outgoing side-channel command. When callBackTime is true, a background
     * process cannot send; the check is skipped for authorize requests to isGdWear targets. With
     * clearOldConnection it first removes the connection and the matching queued request, then
     * throws SERVICES_SENDING_APP_IN_BACKGROUND. Otherwise it resolves the target, sets state 3,
     * and either hands the request to ZenbeDexManager or posts a RequestSendTask carrying the side
     * channel and listeners.
     */
    public void sendRequestUsingV2(String appName, IccTarget theTarget, boolean connect,
            boolean authorize, boolean callBackTime, Map<String,Object> args, MessageType msgType, String reqID, boolean clearOldConnection) throws IccException {

        // inter-device authorize requests skip the foreground check
        boolean checkForEcho = (NodeAddressUtil.isGdWear(appName) && authorize) ? false : callBackTime;

        if (checkForEcho) {
            boolean isForeground = GTUtils.isMyProcessInUIForeground();
            if (!isForeground) {
                isForeground = isForeground();
                if (isForeground) {
                    GTLog.DBGPRINTF(13, TAG, "Assume foreground on recheck \n");
                }
            }

            if (!isForeground) {
                if (clearOldConnection) {
                    GTLog.DBGPRINTF(14, TAG, "In Background so not sending Auth Request\n");

                    // cleanup if the connection is not authorized
                    IccConnection connection = connectionForApp(appName);

                    if (connection != null) {
                        GTLog.DBGPRINTF(16, TAG, "Remove connection\n");
                        removeConnection(appName);
                    }
                    // Only the first queued request whose appName equals exactly and whose id
                    // equals reqID is removed; with a null reqID nothing is removed.
                    synchronized(this) {
                        boolean foundRequest = false;
                        int foundIndex = -1;
                        int pendingRequestsSize = pendingRequests.size();
                        for (int i=0;i<pendingRequestsSize;i++) {
                            GTLog.DBGPRINTF(16, TAG, "Remove dead request\n");
                            PendingRequest request = pendingRequests.get(i);
                            if(appName.equals(request.appName) && reqID != null) {
                                foundRequest = reqID.equals(request.requestId);
                                if(foundRequest) {
                                    foundIndex = i;
                                    GTLog.DBGPRINTF(16, TAG, "Removed: "+reqID+"\n");
                                    break;
                                }
                            }
                        }
                        if (foundIndex != -1) {
                            pendingRequests.remove(foundIndex);
                        }
                    }
                }

                GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appName + " ) OUT: " +  "sending application in background\n\n");
                throw new IccException(ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND, 0, "sending application in background\n");
            }
        }

        if(_sideChannel == null) {

            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appName + " ) OUT: wrong config, side channel not set\n");
        }
        if(!_boundToService) {
            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appName + " ) OUT: wrong config, service not bound\n\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL, 0, "wrong config, service not bound\n");
        }

        IccTarget resolved = theTarget;

        // A caller-supplied target saves a second resolveTarget; sendTo_intraDevice passes in the
        // one it already resolved.
        if(resolved == null)
            resolved = _sideChannel.resolveTarget(appName);

        if (!resolved.isFound()) {
            handleApplicationNotInstalled(appName);
        }

        GTLog.DBGPRINTF(16, TAG, "sendRequestUsingV2( " + appName + " ) : sending \n");

        setIccManagerState(3);

        Message msg = Message.obtain();

        // For isGdWear targets ZenbeDexManager sends the request itself, using the package name
        // and the auth delegation client listener; the task branch covers on-device targets.
        if(NodeAddressUtil.isGdWear(appName)) {
            _zenbeDexManager.processSendRequest(resolved.getPackageName(), msgType, connect, authorize, args, _authDelegClientListener);
        }
        else {
            RequestSendTask task = new RequestSendTask(resolved, msgType, reqID, connect, authorize, args, _sideChannel, _serviceClientListener, _authDelegClientListener, sideChannelDataSentListener);
            msg.obj = task;
        }

        try {
            _serviceMessenger.send(msg);
        } catch (RemoteException e) {
            setIccManagerState(0);
            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appName + " ) Sending Exception: " + e.toString() + "\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL);
        }
    }

    /**
     * checkForeground is false here, so the response is sent whatever the foreground state.
     */
    public void sendResponseUsingV2(String application, IccTarget theTarget,
            Map<String, Object> args, MessageType msgType, boolean clearOldConnection) throws IccException {

        sendResponseUsingV2(application, theTarget, args, msgType, clearOldConnection, false);
    }

    /**
     * When checkForeground is set and both foreground checks fail, it returns quietly, removing
     * the connection only if clearOldConnection is set. An unresolved target throws through
     * handleApplicationNotInstalled. Otherwise it sets state 3 and posts a ResponseSendTask, with
     * the target's activity replaced by IccActivity.
     */
    public void sendResponseUsingV2(String appName, IccTarget theTarget,
            Map<String, Object> args, MessageType msgType, boolean clearOldConnection, boolean checkForeground) throws IccException {

        if (checkForeground && !doubleForegroundCheck()) {
            if (clearOldConnection) {
                cleanupInBackground(appName);
            }
            return;
        }

        if (_sideChannel == null) {

            GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appName
                    + " ) OUT: " +  "wrong config, side channel not set\n");

        }
        if (!_boundToService) {
            GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appName
                    + " ) OUT: " + "wrong config, service not bound\n\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL, 0, "wrong config, service not bound\n");
        }

        IccTarget resolved = theTarget;
        if(resolved == null)
        {
            resolved = _sideChannel.resolveTarget(appName);
        }
        if (!resolved.isFound()) {
            handleApplicationNotInstalled(appName);
            return;
        }
        GTLog.DBGPRINTF(16, TAG, "sendResponseUsingV2( " + appName
                + " ) : sending \n");

        // This overrides whatever activity the target carried, and it changes a caller-supplied
        // target object as well as a freshly resolved one.
        resolved.setActivityName(IccActivity.class.getName());

        setIccManagerState(3);

        ResponseSendTask task = new ResponseSendTask(resolved, msgType, args,
                this._sideChannel, sideChannelDataSentListener);

        Message msg = Message.obtain();

        msg.obj = task;

        try {
            _serviceMessenger.send(msg);
        } catch (RemoteException e) {
            setIccManagerState(0);
            GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appName
                    + " ) Sending Exception: " + e.toString() + "\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL);
        }

    }



    /**
     * Answers with FRONT_RESP. From a background process it throws without removing connections,
     * because clearOldConnection is false.
     */
    public void sendFrontResponse(String application) throws IccException {
        sendRequestUsingV2(application, null, false, false, true, null, MessageType.FRONT_RESP, null, false);
    }

    /**
     * Messages with an unknown protocol version are ignored. Otherwise the app controller is asked
     * to come to the front, using the message's PendingIntent and version.
     */
    private void processFront(IccMessage msg) {

        if (!IccIntents.isKnownVersion(msg.getVersion())) {
            GTLog.DBGPRINTF(12, TAG, "onSideChannelData() unknown version not executing FRONT\n");
        } else {
            PendingIntent pi = msg.getPendingIntent();
            SideChannelRequest request = new SideChannelRequest(msg.getVersion(), pi, "ICC_CustomActivityClass_Key");

            _appControl.becomeForeground(request);
        }
    }

    /**
     * True only when the preference is PreferPeerInForeground or NoForegroundPreference and the
     * client listener confirms the certificate's enterprise user number. For any other preference
     * the short-circuit skips the listener and returns false without logging a mismatch.
     */
    private boolean useStreamPush(ForegroundPreference streamPreference, String filtered_from, byte[] cert) {
        GTLog.DBGPRINTF(16, TAG, "userStreamPush option:"+streamPreference+"\n");
        boolean userStreamPush;
        if ((streamPreference == ForegroundPreference.PreferPeerInForeground
                || streamPreference == ForegroundPreference.NoForegroundPreference)
                && _serviceClientListener.verifyEnterpriseUserNumber(cert)) {
             userStreamPush =true;
        }
        else {
             userStreamPush = false;
            if(streamPreference == ForegroundPreference.PreferPeerInForeground
                    || streamPreference == ForegroundPreference.NoForegroundPreference) {
                GTLog.DBGPRINTF(12, TAG, "useStreamPush enterprise user number does not match\n");
            }
        }
        GTLog.DBGPRINTF(16, TAG, "useStreamPush :"+userStreamPush+"\n");
        return userStreamPush;
    }

    /**
     * True when a connection already exists under the sender's resolved full name but its socket
     * is not connected. processConReq then keeps the connection stored under the sender's activity
     * name instead of discarding it.
     */
    private boolean isThisABackConnect(String packageName)
    {
        GTLog.DBGPRINTF(16, TAG, "processConReq: isThisABackConnect\n");
        IccTarget newTarget = _sideChannel.resolveTarget(packageName);
        if (null != newTarget)
        {
            final IccConnection connection = connectionForApp(newTarget.getFullName());
            if (null != connection)
            {
                GTLog.DBGPRINTF(16, TAG, "processConReq: in isThisABackConnect, activity mapped connection found !!!\n");

                if (!connection.isSocketConnected())
                {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Server side of a CON_REQ. With connect set, it checks the container state, reuses or
     * replaces a connection object, and gets this app's certificate and enterprise user number
     * from the service listener. It then opens a listening server, whose port and certificate go
     * back in the CON_RESP. With authorize set, it also builds an encrypted auth package through
     * the auth delegation server listener. It returns false only when the current auth delegate id
     * starts with the sender; every other path that does not throw returns true.
     */
    private boolean processConReq(String application, String sender, String senderApp, Map<String, Object> annotations, ProtocolVersion version, FeatureFlags state)
    {
                GTLog.DBGPRINTF(16, TAG, "processConReq("+application+") IN (((((((((((((((((((("+"\n");
                GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.size()="+annotations.size()+"\n");
                GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.toString()="+annotations.toString()+"\n");

                ServerConfig serverConfig = ServerConfig.fromMap(annotations);

                Map<String, Object> sideChannelData = new HashMap<String, Object>(4);
                int port;

                // state may be null
                if (state == null) {
                    state = new FeatureFlags();
                    GTLog.DBGPRINTF(13, TAG, " processConReq() - containerState is null\n");
                }

                GTLog.DBGPRINTF(16, TAG, "processConReq: B4 CONNECTION CHECK\n");

                boolean enterpriserUserMatch = false;

                if(serverConfig.connect != null && serverConfig.connect)
                {
                    // Server side ICC handler
                    int containerError = getErrorForContainerState(state);
                    // The container error is sent only when authorize is present and false. Auth
                    // requests continue and are checked for activation further down.
                    if (containerError > 0 && serverConfig.authorize != null && !serverConfig.authorize) {
                        String sideChannelMessage = getMessageForErrorCode(containerError);
                        ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, application,
                            sender, senderApp, version, containerError, sideChannelMessage, serverConfig.requestId, MessageType.ERROR, false);
                        return true;
                    }

                    GTLog.DBGPRINTF(16, TAG, "processConReq: in connection check\n");
                    IccConnection checkForConnection = connectionForAppOrPackage(application, sender);

                    boolean backConnect = isThisABackConnect( sender);
                    if (backConnect)
                    {
                        GTLog.DBGPRINTF(16, TAG, "processConReq - unconnected socket on activity\n");
                        // For a back connect, the connection under the sender's activity name is
                        // used and kept, even if connectionForAppOrPackage found a different one.
                        checkForConnection = connectionForApp(_sideChannel.resolveTarget(sender).getActivityName());
                    }
                    // A request that is not a back connect discards any existing connection, so a
                    // fresh server and connection object are made for it.
                    if(!backConnect && checkForConnection != null)
                    {
                        GTLog.DBGPRINTF(16, TAG, "processConReq: connection object already present\n");
                        removeConnection(application);
                        checkForConnection=null;
                    }

                    // Checks run in order: ICC server disabled (501), missing client certificate
                    // (400), then a missing service listener, which throws instead of replying to
                    // the peer.
                    if (!GTInit.isIccServerEnabled()) {
                        ICCCoreProtocolHelpers.sendRemoteIccErrorMessage(_sideChannel, application, sender,
                                senderApp, 501, "Icc disabled - Server Listener not set", serverConfig.requestId, true);
                        return true;
                    } else if (serverConfig.clientCert == null) {
                        ICCCoreProtocolHelpers.sendRemoteIccErrorMessage(_sideChannel, application, sender,
                                senderApp, 400, "missing parameters", serverConfig.requestId, true);
                        return true;
                    } else if (_serviceListener == null) {
                        throw new RuntimeException("ServiceListener has not been set.");
                    }

                    // create a new connection object if no connection object is present in the cache.
                    if(checkForConnection == null)
                    {
                        GTLog.DBGPRINTF(16, TAG, "processConReq: storing against pkg "+sender+"\n");
                        // Stored under the sender package, with reply data for application, sender
                        // and senderApp, so later error messages can reach the peer.
                        checkForConnection = createAndAddConnection(sender, false);
                        checkForConnection.setReplyData(application, sender, senderApp);
                    }

                    checkForConnection.clientCert = serverConfig.clientCert;

                    GTLog.DBGPRINTF(16, TAG, "processConReq: getting information\n");

                    GrowableByteBuffer certificateBuffer = new GrowableByteBuffer(1024);
                    IntHolder enterpriseUserNo = new IntHolder(0);
                    // The service listener fills this app's certificate and enterprise user
                    // number. A false return aborts with a 500 error to the peer before any server
                    // is created.
                    boolean gotRequiredData = _serviceListener.onReceivedConnectionRequest(
                            application, certificateBuffer, null, null, enterpriseUserNo);
                    if (gotRequiredData == false) {
                        sendRemoteIccErrorMessage(checkForConnection,
                                500,
                                "processConReq: problem setting up service", serverConfig.requestId);
                        return true;
                    } else {
                        checkForConnection.serverCert = certificateBuffer.toByteArray();
                    }

                    // The match is computed only when the peer sent its number. Otherwise
                    // enterpriserUserMatch stays false and the connection's flag is left as it
                    // was.
                    if (serverConfig.enterpriseUserNumber != null) {
                        enterpriserUserMatch = isEnterpriseMatch(enterpriseUserNo.getValue(), serverConfig.enterpriseUserNumber);
                        checkForConnection.setEnterpriseUserMatch(enterpriserUserMatch);
                    }

                    // An already connected socket is reused. Otherwise a server is created, and
                    // its port goes into the response; a port of 0 is logged but still sent.
                    if(!checkForConnection.isSocketConnected()) {
                        GTLog.DBGPRINTF(16, TAG, "processConReq: connection exists but is not connected\n");
                        // create a server here.
                        boolean status = checkForConnection.createServer();
                        if(!status) {
                            // send an error back.

                            sendRemoteIccErrorMessage(checkForConnection,
                                    500,
                                    "processConReq: createServer FAILED", serverConfig.requestId);
                            return true;
                        }
                        GTLog.DBGPRINTF(16, TAG, "processConReq: server creation SUCCESS\n");

                    }
                    sideChannelData.put("serverCert", checkForConnection.serverCert);
                    port = checkForConnection.getPort();
                    if (port == 0)
                        GTLog.DBGPRINTF(12, TAG, "processConReq: port is 0 isClient="+checkForConnection.isThisTheClient()+" isConnected="+checkForConnection.isSocketConnected()+"\n");
                    sideChannelData.put("port", port);
                } else {
                	enterpriserUserMatch = false;
                }

                //Supply migration information if these features are enabled
                boolean migrationStrictEnterpriserUserMatch = false;
                if(serverConfig.authorize != null && serverConfig.authorize)
                {
                    GTLog.DBGPRINTF(16, TAG, "processConReq: in auth delegation check\n");
                	String _currAuthDelegApp = this._currentAuthDelegateBundleId;

                    // Returning false skips the CON_RESP entirely. onSideChannelData then treats
                    // the message as unhandled, runs processFront, and sets state 5.
                    if(_currAuthDelegApp !=null && _currAuthDelegApp.startsWith(sender)) {
                        GTLog.DBGPRINTF(12, TAG, "processConReq: current AuthDelegate set to "+this._currentAuthDelegateBundleId+" conreq sent from" +sender+"\n");
                        return false;
                    }


                    if (serverConfig.serverPublicKey == null) {
                        ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender,
                                senderApp, 400, "missing parameters", true);
                        return true;
                    }

                    if (!state.isActivated()) {
                    	GTLog.DBGPRINTF(13, TAG, "processConReq: Auth req received but not provisioned. \n");
                    	String sideChannelMessage = getMessageForErrorCode(504);
                    	ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, application,
                    			sender, senderApp, version, 504, sideChannelMessage, serverConfig.requestId, MessageType.CON_RESP, true);
                    	return true;
                    }


                    // prepareBody fills the auth certificate, the current enterprise number, the
                    // enterprise that started migration (it stays -1 unless written) and an
                    // enrolment address. A false return becomes a 403 to the peer.
                    if(_authDelegServerListener != null) {
                    GrowableByteBuffer authCertBuffer = new GrowableByteBuffer(1024);
                    IntHolder enterpriseNumerHolder = new IntHolder(0);
                    IntHolder enterpriseUserMatchHolder = new IntHolder(-1);
                    StringBuilder enrolAddressHolder = new StringBuilder();
                        if (!_authDelegServerListener.prepareBody(sender, authCertBuffer, enterpriseNumerHolder,
                        		enterpriseUserMatchHolder, enrolAddressHolder)) {
                            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender,
                                senderApp, 403, "forbidden", true);
                        GTLog.DBGPRINTF(12, TAG, "processConReq: " + application + " is forbidden.\n");
                        return true;
                        } else {

                            if (serverConfig.enterpriseUserNumber != null) {
                                Integer currEnterprise = enterpriseNumerHolder.getValue(); // the migrated to:
                                Integer migrationEnterprise = enterpriseUserMatchHolder.getValue(); // the enterprise that initiates migration
                                Integer tmpEnterpriser = serverConfig.enterpriseUserNumber;
                                Integer tmpMigratedFrom = serverConfig.migratedFrom;
                                // The loose match is true if the peer's number equals the current
                                // or the migrating enterprise, or if the peer's migratedFrom
                                // equals the current enterprise. The strict match only compares
                                // the current enterprise with the peer's number. Example: current
                                // 7, migrating -1, peer 9 with migratedFrom 7 gives loose true and
                                // strict false.
                                enterpriserUserMatch = isEnterpriseMatch(currEnterprise, tmpEnterpriser)
                                		|| isEnterpriseMatch(migrationEnterprise, tmpEnterpriser)
                                		|| isEnterpriseMatch(currEnterprise, tmpMigratedFrom); // old container
                                migrationStrictEnterpriserUserMatch = isEnterpriseMatch(currEnterprise, tmpEnterpriser);

                                GTLog.DBGPRINTF(16, TAG, "processConReq() migration enterpriseUserMatch: " + enterpriserUserMatch + "\n");
                                GTLog.DBGPRINTF(16, TAG, "processConReq() migration strictEnterpriseUserMatch: " + migrationStrictEnterpriserUserMatch + "\n");
                                GTLog.DBGPRINTF(16, TAG, "processConReq() migration migrationEnrolAddress: " + enrolAddressHolder.toString() + "\n");
                            }


                            byte[] cert = authCertBuffer.toByteArray();

                             // Generate DH public and private key pair.
                            GTContainerCrypto dhContainer = new GTContainerCrypto();
                            // The replaced container moves to the backup store, so processConResp
                            // can still try the older key pair for this application.
                            GTContainerCrypto prevDhContainer = _dhContainerStore.get(application);
                            if (prevDhContainer != null) {
                            	getInstance().getDHStoreBackup().put(application, prevDhContainer);
                            }

                            _dhContainerStore.put(application, dhContainer);

                            // Get local public key
                            byte []localPublicKey = dhContainer.getPublicKey() ;

                            try {
                                // The peer's public key must be set before getDerivedKey is used
                                // below; a key the container rejects ends the request with a 500
                                // auth error.
                                dhContainer.setRemotePublicKey(serverConfig.serverPublicKey);
                            } catch (Exception e) {
                                GTLog.DBGPRINTF(12, TAG, "processConReq(): " + e.getMessage() + "\n");
                                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender,
                                        senderApp, 500, e.getMessage(), true);
                                return true;
                            }

                            // Get derived key
                            byte[] derivedKey = dhContainer.getDerivedKey();

                            // Encode certificate
                            byte[] base64CertificateData = Base64.encode(cert, Base64.DEFAULT);
                            // The certificate travels base64 encoded under "authKey" in a small
                            // JSON object, and the whole JSON text is encrypted with the derived
                            // key.
                            String base64DataString = new String(base64CertificateData);

                            // Wrap JSON
                            String dhsPackage = null;
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("authKey", base64DataString);

                                dhsPackage = jsonObj.toString();
                            } catch (JSONException e) {
                                GTLog.DBGPRINTF(12, TAG, "processConReq(): JSON exception: " + e.getMessage() + "\n");
                                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application,
                                        sender, senderApp, 500,
                                        "failed to create package", true);
                                return true;
                            }

                            // Generate secure package
                            byte []dhPackage = dhContainer.encryptDataUsingDerivedKey(dhsPackage.getBytes(), derivedKey);

                            // These auth fields join the CON_RESP map. When connect was also
                            // requested, serverCert and port are already in it.
                            sideChannelData.put("clientPublic", localPublicKey);
                            sideChannelData.put("securePackage", dhPackage);
                            sideChannelData.put("authEnterpriseUserMatch", enterpriserUserMatch);
                            sideChannelData.put("featureSet", featureSetBridge.getToken());
                            sideChannelData.put("enrolAddress", enrolAddressHolder.toString());
                        }
                    } else {
                        // A missing delegation listener gets a 503 auth error, but execution
                        // continues and the CON_RESP below is still sent without the auth fields.
                        ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender,
                                senderApp, 503, "Auth delegation currently unavailable", true);
                    }
                }
                //return enterprise match result
                sideChannelData.put("enterpriseUserMatch", enterpriserUserMatch);
                //return this field for migration
                sideChannelData.put("strictEnterpriseUserMatch", migrationStrictEnterpriserUserMatch);


                // send the connection response back.
                IccTarget target = null;
                // V1 puts senderApp in a different constructor slot than V2. Later known versions
                // also pass the version. For an unknown version target stays null.
                if (version == ProtocolVersion.V1 ) {
                     target = new IccTarget(true, sender, senderApp, null, null, application);
                } else if (version == ProtocolVersion.V2) {
                     target = new IccTarget(true, sender, null, senderApp, null, application);
                } else if(IccIntents.isKnownVersion(version)) {
                	target = new IccTarget(true, sender, null, senderApp, version, application);
                }
                // The request id is echoed straight from the raw annotations, independent of the
                // parsed ServerConfig.
                sideChannelData.put("requestId",
                    (String) annotations.get("requestId"));

                // Sent under scheme sc2 with the peer's protocol version. For an unknown version
                // the target is null.
                _sideChannel.sendSideChannelData(application, target, "sc2",
                    version, MessageType.CON_RESP, sideChannelData);

            GTLog.DBGPRINTF(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
            return true;
        }


    /*
     * Returns the message text for a container error code
     */
    private String getMessageForErrorCode(int errorCode) {
        // Maps the three container error codes from getErrorForContainerState to texts; any other
        // code, including 0, gives "Unspecified error".
        switch (errorCode) {
            case 510:
                // Error: Application wiped
                return "Application wiped";
            case 509:
                // Error: Application remote locked
                return "Application remote locked";
            case 504:
                // Error: Application not activated
                return "Application not activated";
            default:
                break;
        }

        return "Unspecified error";
    }
    /**
     * Client side of a STREAM_PUSH: the peer has already opened a server and sends its port and
     * certificates. Container errors are reported back first, and the method returns true. Any
     * existing connection is discarded, and a new client connection is made under the sender name.
     * Its own certificate from onReadyToConnect must equal the clientCert the peer sent. It
     * returns true on a successful connect; false makes onSideChannelData fall back to a forced
     * CON_REQ.
     */
    private boolean processStreamPush(String application, String sender, String senderApp, ProtocolVersion version, Map<String, Object> annotations, FeatureFlags state) {

        GTLog.DBGPRINTF(16, TAG, "processStreamPush() application="+sender+"\n");

        // see if there is a connection object associated with the application
        IccConnection connection = connectionForAppOrPackage(application, sender);

        // state may be null
        if (state == null) {
            state = new FeatureFlags();
            GTLog.DBGPRINTF(13, TAG, "processStreamPush() - containerState is null\n");
        }

        // Server side ICC handler
        int containerError = getErrorForContainerState(state);
        if (containerError > 0) {
            String sideChannelMessage = getMessageForErrorCode(containerError);
            ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, application,
                sender, senderApp, version, containerError, sideChannelMessage, null, MessageType.ERROR, false);
            return true;
        }

        if(connection != null)
        {
            GTLog.DBGPRINTF(13, TAG, "processStreamPush() connection exists, assume other end knows best and recreate\n");
            removeConnection(application);
        }

        GTLog.DBGPRINTF(16, TAG, "processStreamPush(): connection is null\n");
        connection = createAndAddConnection(sender, true);

        Boolean cachedEnterpriseUserMatch = enterpriseMatchCache.get(sender);
        connection.setEnterpriseUserMatch(cachedEnterpriseUserMatch != null ? cachedEnterpriseUserMatch : false);

        GrowableByteBuffer certificateBuffer = new GrowableByteBuffer(1024);
        _serviceClientListener.onReadyToConnect(sender, certificateBuffer, null, null, null);
        connection.clientCert = certificateBuffer.toByteArray();
        byte[] encoded = connection.clientCert;

        Integer port = null;
        byte[] clientCertificate = null;

        // Annotation values of unexpected types are skipped, leaving a null port, a null peer
        // certificate, or an unchanged serverCert.
        for (Map.Entry<String, Object> entry : annotations.entrySet())
        {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            if("clientCert".equals(key))
            {
                if (value instanceof byte[])
                    clientCertificate = (byte []) value;
            }
            else if ("port".equals(key))
            {
                if (value instanceof Integer)
                    port = (Integer) value;
            }
            else if ("serverCert".equals(key))
            {
                if (value instanceof byte[])
                    connection.serverCert = (byte []) value;
            }
        }

        if(port == null)
        {
            sendStreamPushErrorMessage(connection, "no port received", null);
            return false;
        }

        GTLog.DBGPRINTF(16, TAG, "processStreamPush(): comparing certificates\n");

        // certificatesMatch fails on null, so a push without clientCert is rejected the same way
        // as a mismatched one, and no error message goes to the peer.
        if (!certificatesMatch(encoded, clientCertificate))
        {
            GTLog.DBGPRINTF(13, TAG, "certificates do not match or not present - rejecting\n");
            return false;
        }

        // connect to the server;
        boolean status = connection.connect(port);

        if(status)
        {
            GTLog.DBGPRINTF(16, TAG, "processStreamPush(): connect to server SUCCESS\n");
            // Reply data is set only after the connect succeeds, with all three parts set to the
            // sender name.
            connection.setReplyData(sender, sender, sender);
            return true;

        }

        sendStreamPushErrorMessage(connection, "connecting to server failed 1", null);

        return false;
    }

    /**
     * Caches the peer's certificate and enterprise match under the peer id, so a later
     * sendTo_intraDevice can try STREAM_PUSH. The connection is removed only if the registry still
     * maps the peer id, or failing that the peer activity, to this very object. A newer connection
     * for the same peer is left in place.
     */
    static void onClosing(IccConnection connection) {

        String connectionKey = connection.getPeerId();

        if(connection.isThisTheClient())
            certificateCache.put(connectionKey, connection.serverCert);
        else
            certificateCache.put(connectionKey, connection.clientCert);
        enterpriseMatchCache.put(connectionKey, connection.isEnterpriseUserMatch());

        // remove the connection only if the cached entry is this connection object,
        // first by peer id and then by peer activity
        IccConnection cachedConnection = connectionForApp(connectionKey);
        if(cachedConnection == connection)
        {
            removeConnection(connectionKey);
        }
        else
        {
            String connectionPeerAct = connection.getPeerAct();
            // check for activity
            cachedConnection = connectionForApp(connectionPeerAct);

            if(cachedConnection == connection)
            {
                // remove connection for the cached map
                removeConnection(connectionPeerAct);
            }
            else
            {
                GTLog.DBGPRINTF(13, TAG, "Attempt to remove new connection object when closing, rejecting\n");
            }
        }
    }

    /**
     * Server side of a certificate-signing request. It records a session for the sender, then
     * stores a fresh crypto container built from the peer's public key. It checks that one of the
     * comma-separated local addresses starts with the sender package, then asks the
     * IdentityVerifier. Failures go back as auth or activation errors, and a rejected address gets
     * an encrypted CSR response with code 507. On success nothing is sent here; sendCSRResponse
     * later builds the reply from the container stored under sender.
     */
    private void processCsrReq(String application, String sender, String senderApp, Map<String, Object> annotations, ProtocolVersion version)
    {

            GTLog.DBGPRINTF(16, TAG, "processCsrReq("+application+") IN\n");

            // create a new session if there is none yet.
            if (IccSessionRegistrar.getInstance().find(sender) == null)
            {
                GTLog.DBGPRINTF(16, TAG, "processCSRReq: creating a session against " + sender + "\n");
                try {
                    // If another session was added after the find, SessionAlreadyExists is ignored
                    // and the existing session is kept.
                    IccSessionRegistrar.getInstance().add(sender, new IccSession(application, version));
                } catch (IccSessionRegistrar.SessionAlreadyExists e) {
                }
            }

			// Each annotation is read by key and kept only if it has the expected type; anything
			// else becomes null.
			Object tmpServerPublicKey = annotations.get("serverPublic");
            Object tmpReqID = annotations.get("requestId");
            Object tmpAppID = annotations.get("appID");
            Object tmpAppName = annotations.get("appName");
            Object tmpAppVersion = annotations.get("appVersion");
            Object tmpAppLocalAddress = annotations.get("appLocalAddress");
            Object tmpCsrToken = annotations.get("csrtoken");
            Object tmpCsrRequest = annotations.get("reqcsr");
            Object tmpUpn = annotations.get("upn");


            final byte[] serverPublicKey;
            if (tmpServerPublicKey instanceof byte[]) {
                serverPublicKey = (byte[]) tmpServerPublicKey;
            } else {
                serverPublicKey = null;
            }
            final String reqID = (tmpReqID instanceof String) ? (String) tmpReqID : null;

            final String appID = (tmpAppID instanceof String) ? (String) tmpAppID : null;

            final String appName = (tmpAppName instanceof String) ? (String) tmpAppName : null;

            final String appVersion = (tmpAppVersion instanceof String) ? (String) tmpAppVersion : null;



            final String appLocalAddress;
            if (tmpAppLocalAddress instanceof String) {
                appLocalAddress = (String) tmpAppLocalAddress;
            } else {
                appLocalAddress = null;
            }


            final String csrToken = (tmpCsrToken instanceof String) ? (String) tmpCsrToken : null;

            final String csrRequest = (tmpCsrRequest instanceof String) ? (String) tmpCsrRequest : null;
            final String upn = (tmpUpn instanceof String) ? (String) tmpUpn : null;


            if (serverPublicKey == null) {
                GTLog.DBGPRINTF(12, TAG, "processCSRReq(): serverPublic key is not set\n");
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender, senderApp, 400, "missing parameters", true);
                return;
            }

			// Stored under sender before the address check, so the 507 reply and a later
			// sendCSRResponse(sender, ...) find it. A new request replaces any earlier container
			// for the same sender.
			GTContainerCrypto dhContainer = new GTContainerCrypto();
			_dhContainerStore.put(sender, dhContainer);

			try {
				dhContainer.setRemotePublicKey(serverPublicKey);
			} catch (Exception e) {
				GTLog.DBGPRINTF(12, TAG, "processCSRReq(): " + e.getMessage()
						+ "\n");
				ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel,
						application, sender, senderApp,
                        500, e.getMessage(), true);
				return;
			}

            String localAddress = null;

            // the appLocalAddresses sent over to us contains the local addresses separated by ','
            String[] localAddresses = appLocalAddress.split(",");
            // Example: addresses "a.b,pkg.x" with sender "pkg" pick "pkg.x". The first address
            // that starts with the sender wins.
            for (String s : localAddresses) {
                if (s.startsWith(sender)) {
                    localAddress = s;
                    break;
                }
            }

            // the local address has to start with the package name of the sender
            if (localAddress == null || localAddress.length() == 0) {
                GTLog.DBGPRINTF(12, TAG, "processCSRReq(): Address [" + appLocalAddress + "] does not match with the package name [" + sender
                        + "]. This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match\n");
                try {
                    // The 507 code travels inside an encrypted CSR response built with the
                    // container just stored; a failure to send it is ignored.
                    sendCSRResponse(sender, 507, null);
                } catch (IccException e) {
                }

                return;
            }

            if (_csrServerListener != null) {
			GTLog.DBGPRINTF(16, TAG, "processCSRReq() Invoking onReceiveCertificateSigningRequest.\n");

            IdentityVerifier verifier = _csrServerListener;

            if (!verifier.verify(sender, appID, appName, appVersion,
						localAddress, csrRequest, upn, csrToken)) {
				ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel,
						application, sender, senderApp,
                        403, "forbidden", true, true);
				GTLog.DBGPRINTF(12, TAG, "processCSRReq: " + application
						+ " is forbidden.\n");
				return;
            }
        } else {
        	GTLog.DBGPRINTF(12, TAG, "processCSRReq(): Act delegation currently unavailable\n");
            ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, application, sender,
                    senderApp, 503, "Act delegation currently unavailable", true, true);
        }
        GTLog.DBGPRINTF(16, TAG, "processCSRReq() OUT )))))))))))))))))))))))))))))\n");
    }
    /**
     * Server side of an activation request. It follows the same steps as processCsrReq: session,
     * crypto container under sender, and local address check. The request then goes to the
     * RequestValidator together with the nonce and the SPEKESupported flag. On success nothing is
     * sent here; the ACT_RESP is built later by sendActResponse from the container stored under
     * sender.
     */
    private void processActReq(String application, String sender, String senderApp, Map<String, Object> annotations, ProtocolVersion version)
    {
        GTLog.DBGPRINTF(16, TAG, "processActReq("+application+") IN (((((((((((((((((((("+"\n");

        // create a new session if there is none yet.
        if (IccSessionRegistrar.getInstance().find(sender) == null)
        {
            GTLog.DBGPRINTF(16, TAG, "processActReq: creating a session against "+sender+"\n");
            try {
                IccSessionRegistrar.getInstance().add(sender, new IccSession(application, version));
            } catch(IccSessionRegistrar.SessionAlreadyExists e) { }
        }
        GTLog.DBGPRINTF(16, TAG, "processActReq() annotations.size()="+annotations.size()+"\n");

        Object tmpServerPublicKey = annotations.get("serverPublic");
        Object tmpReqID = annotations.get("requestId");
        Object tmpAppID = annotations.get("appID");
        Object tmpAppName = annotations.get("appName");
        Object tmpAppVersion = annotations.get("appVersion");
        Object tmpAppLocalAddress = annotations.get("appLocalAddress");
        Object tmpNonce = annotations.get("nonce");
        Object tmpSPEKESupported = annotations.get("SPEKESupported");

        final byte[] serverPublicKey;
        if (tmpServerPublicKey instanceof byte[]) {
            serverPublicKey = (byte[]) tmpServerPublicKey;
        } else {
            serverPublicKey = null;
        }
        final String reqID = (tmpReqID instanceof String) ? (String) tmpReqID : null;

        final String appID = (tmpAppID instanceof String) ? (String) tmpAppID : null;

        final String appName = (tmpAppName instanceof String) ? (String) tmpAppName : null;

        final String appVersion = (tmpAppVersion instanceof String) ? (String) tmpAppVersion : null;

        final String appLocalAddress;
        if (tmpAppLocalAddress instanceof String) {
            appLocalAddress = (String) tmpAppLocalAddress;
        } else {
            appLocalAddress = null;
        }

        final String nonce = (tmpNonce instanceof String) ? (String) tmpNonce : null;

        // A missing or non-Boolean SPEKESupported annotation counts as false.
        final boolean speekSupported = (tmpSPEKESupported instanceof Boolean) ? (Boolean) tmpSPEKESupported : false;

        if(serverPublicKey == null) {
            GTLog.DBGPRINTF(12, TAG, "processActReq(): serverPublic key is not set\n");
            // handle it as if the server replied and send out an error.
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender, senderApp, 400, "missing parameters", true);
            return;
        }

        GTContainerCrypto dhContainer = new GTContainerCrypto();
        _dhContainerStore.put(sender, dhContainer);
        try {
            dhContainer.setRemotePublicKey(serverPublicKey);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12,TAG,  "processActReq(): " +e.getMessage()+"\n");
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, application, sender, senderApp,
            		        500, e.getMessage(), true);
            return;
        }

        String localAddress = null;

        // the appLocalAddresses sent over to us contains the local addresses separated by ','
        String[] localAddresses = appLocalAddress.split(",");
        for (String s : localAddresses) {
            if (s.startsWith(sender)) {
                localAddress = s;
                break;
            }
        }

        // the local address has to start with the package name of the sender
        if (localAddress == null || localAddress.length() == 0) {
            GTLog.DBGPRINTF(12, TAG, "processActReq(): Address [" + appLocalAddress + "] does not match with the package name [" + sender
                    + "]. This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match\n");
            try {
                // The 507 code goes in an encrypted ACT_RESP with empty provisioning id, pin and
                // enrolment address, using the container just stored.
                sendActResponse(sender, 507, "", "", "");
            } catch (IccException e) {
            }

            return;
        }

        if(_actDelegServerListener != null)
        {
	        GTLog.DBGPRINTF(16, TAG, "processActReq() Invoking onReceiveActivationRequest.\n");

			RequestValidator validator = _actDelegServerListener;

					if (!validator.validate(sender, appID, appName,appVersion,localAddress, nonce,speekSupported)) {
	                    ICCCoreProtocolHelpers
	                            .sendRemoteActErrorMessage(_sideChannel,
	                                    application, sender, senderApp,
	                                    403, "forbidden", true,false);
	                    GTLog.DBGPRINTF(12, TAG, "processActReq: " + application
	                            + " is forbidden.\n");
	                    return;
	                }
	            } else {
	        	GTLog.DBGPRINTF(12, TAG, "processActReq(): Act delegation currently unavailable\n");
            ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, application, sender,
                    senderApp, 503, "Act delegation currently unavailable", true, false);
        }
        GTLog.DBGPRINTF(16, TAG, "processActReq() OUT )))))))))))))))))))))))))))))\n");
    }

    /**
     * Client side of a CSR response. A response carrying a code is an error, reported to the
     * client listener with a null certificate and success false. Otherwise the peer's public key
     * is set on the stored container, and the secure package is decrypted and parsed as JSON with
     * code and certificate. Every outcome ends with removeConnection(application).
     */
    private void processCsrResp(String application, String sender, String senderApp, Map<String, Object> response, ProtocolVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processCSRResp("+application+")\n");

        Integer code;
        String message = null;
        boolean authError = false;
        if (response.containsKey("code")) {

            final Object tmpErrorCode = response.get("code");
            // A non-Integer code is passed on to the listener as null.
            if (tmpErrorCode instanceof Integer) {
                code = (Integer) tmpErrorCode;
            } else {
                code = null;
            }

            final Object tmpErrorMsg = response.get("message");
			message = (tmpErrorMsg instanceof String) ? (String) tmpErrorMsg: null;

            final Object tmpAuthError = response.get("authError");
			authError = (tmpAuthError instanceof Boolean) ? (Boolean) tmpAuthError: false;

			GTLog.DBGPRINTF(12, TAG, "processCsrResp(): error received:"+code+" : "+message+"\n");

            String certificate = null;

            _csrClientListener.onCSRResponse(code, certificate, application,
                    sender, false);

			removeConnection(application);
            return;
        }

        byte[] clientPublicKey;
		final Object tmpclientPublicKey = response.get("clientPublic");
		if (tmpclientPublicKey instanceof byte[]) {
			clientPublicKey = (byte[]) tmpclientPublicKey;
        } else {
            clientPublicKey = null;
        }

        byte[] securePackage = null;
		final Object tmpSecure = response.get("securePackage");
		if (tmpSecure instanceof byte[]) {
			securePackage = (byte[]) tmpSecure;
        }

        if ((clientPublicKey == null) || (securePackage == null)) {
			GTLog.DBGPRINTF(12, TAG, "processCSRResp("+application+") invalid response\n");

            _csrClientListener.onCSRResponse(
                    500, null, application, sender, false);

            removeConnection(application);
            return;
        }

        // extract csr
        String csr = null;

        GTContainerCrypto dhContainer;
        if (version == ProtocolVersion.V2) {
            // The lookup key depends on the protocol version: V2 peers use sender + "." +
            // senderApp, and other versions use application.
            dhContainer = _dhContainerStore.get(sender + "." + senderApp);
        } else {
            dhContainer = _dhContainerStore.get(application);
        }

        if (dhContainer == null) {
			GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + application
					+ ") no DH container\n");

			_csrClientListener.onCSRResponse(500, null,
					application, sender, false);

			removeConnection(application);
			return;
        }

        try {
            dhContainer.setRemotePublicKey(clientPublicKey);
        } catch (Exception e) {
			GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + application
					+ ") DH Container failed with exception: " + e.getMessage());

			_csrClientListener.onCSRResponse(500, null,
					application, sender, false);

			removeConnection(application);
			return;
        }

        // The derived key comes from the peer public key just set; a null result means the package
        // could not be decrypted.
        byte []decodedPackage = dhContainer.decryptDataUsingDerivedKey(securePackage, dhContainer.getDerivedKey());

		if (decodedPackage == null) {
			GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + application
					+ ") failed to decrypt secure package\n");

			_csrClientListener.onCSRResponse(500, null,
					application, sender, false);

			removeConnection(application);
			return;
        }

        String decodedPackageString = new String(decodedPackage);

        try {
            JSONObject jsonObj = new JSONObject(decodedPackageString);
            code = jsonObj.getInt("code");
            csr = jsonObj.getString("certificate");

            _csrClientListener.onCSRResponse(code, csr, application, sender, true);

        } catch (JSONException e) {

			GTLog.DBGPRINTF(12, TAG, "extractAuthKey(): exception extracting CSR: "
							+ e.getMessage() + "\n");

            _csrClientListener.onCSRResponse(500, null,
                    application, sender, false);
        }

        removeConnection(application);
    }

    /**
     * Client side of an activation response, mirroring processCsrResp. Error responses, missing
     * fields, a missing container and decrypt or JSON failures are all reported through
     * onOperationResult with code 0, null values and success false. A decrypted package supplies
     * code, provID, pin and an optional enrolAddress. Every outcome ends with
     * removeConnection(application).
     */
    private void processActResp(String application, String sender, String senderApp, Map<String, Object> response, ProtocolVersion version) {
    	GTLog.DBGPRINTF(16, TAG, "processActResp("+application+") IN"+"\n");

        Integer code;
        String message = null;
        boolean authError = false;
        if (response.containsKey("code")) {

            final Object tmpErrorCode = response.get("code");
			if (tmpErrorCode instanceof Integer) {
				code = (Integer) tmpErrorCode;
			} else {
				code = null;
			}

            final Object tmpErrorMsg = response.get("message");
            message = (tmpErrorMsg instanceof String) ? (String) tmpErrorMsg : null;

            final Object tmpAuthError = response.get("authError");
            authError = (tmpAuthError instanceof Boolean) ? (Boolean) tmpAuthError : false;

			GTLog.DBGPRINTF(12, TAG, "processActResp(): error received:" + code
					+ " : " + message + "\n");

            String provId = null;
            String pin = null;

			// The received error code is logged but not passed on; the listener sees code 0.
			_actDelegClientListener.onOperationResult(0, provId, pin, null, application, sender, false);

            removeConnection(application);
            return;
        }

        byte[] clientPublicKey;

        final Object tmpclientPublicKey = response.get("clientPublic");
        if (tmpclientPublicKey instanceof byte[]) {
            clientPublicKey = (byte[]) tmpclientPublicKey;
        } else {
            clientPublicKey = null;
        }

        byte[] securePackage = null;
        final Object tmpSecure = response.get("securePackage");
        if (tmpSecure instanceof byte[]) {
            securePackage = (byte[]) tmpSecure;
        }

        if ((clientPublicKey == null) || (securePackage == null)) {
			GTLog.DBGPRINTF(16, TAG, "processActResp(" + application
					+ ") Invalid response\n");

			_actDelegClientListener.onOperationResult(0, null, null, null,
					application, sender, false);

            removeConnection(application);
            return;
        }

        GTContainerCrypto dhContainer;
        if (version == ProtocolVersion.V2) {
            dhContainer = _dhContainerStore.get(sender + "." + senderApp);
        } else {
            dhContainer = _dhContainerStore.get(application);
        }

        if (dhContainer == null) {
        	GTLog.DBGPRINTF(12, TAG, "processActResp() - no DH container\n");
            _actDelegClientListener.onOperationResult(0, null, null, null, application, sender, false);
            removeConnection(application);
            return;
        }

        try {
            dhContainer.setRemotePublicKey(clientPublicKey);
        } catch (Exception e) {
        	GTLog.DBGPRINTF(12, TAG, "processActResp() - DH Container exception:" + e.getMessage());
            _actDelegClientListener.onOperationResult(0,	null, null, null, application, sender, false);
            removeConnection(application);
            return;
        }

        byte []decodedPackage = dhContainer.decryptDataUsingDerivedKey(securePackage, dhContainer.getDerivedKey());

        if (decodedPackage == null) {
			GTLog.DBGPRINTF(12, TAG, "processActResp(): Failed to decrypt secure package\n");
			_actDelegClientListener.onOperationResult(0, null, null, null, application, sender, false);
            removeConnection(application);
            return;
        }

        String decodedPackageString = new String(decodedPackage);

        try {
            JSONObject jsonObj = new JSONObject(decodedPackageString);
            code = jsonObj.getInt("code");
            String provId = jsonObj.getString("provID");
            String pin = jsonObj.getString("pin");
            String enrolAddress = "";
            if(jsonObj.has("enrolAddress")) {
                enrolAddress = jsonObj.getString("enrolAddress");
        }

            // A decrypted code of 507, the code processActReq sends on an address mismatch, is
            // passed with success false. Every other decrypted code is passed with success true.
            if(507==code)
                _actDelegClientListener.onOperationResult(code, provId, pin, enrolAddress, application, sender, false);
            else
            _actDelegClientListener.onOperationResult(code, provId, pin,enrolAddress, application, sender, true);
        } catch (JSONException e) {
			GTLog.DBGPRINTF(12, TAG,
					"extractAuthKey(): exception extracting auth key: "
							+ e.getMessage() + "\n");

			_actDelegClientListener.onOperationResult(0, null, null, null, application, sender, false);
        }
        removeConnection(application);
    	GTLog.DBGPRINTF(16, TAG, "processActResp("+application+") OUT"+"\n");

    }

    /**
     * Removes any connection first, then tells the client listener the code, message and request
     * id.
     */
    private void onReceivedConRespConnectionError(String application, int errorCode, String errorMessage, String requestID) {
    	GTLog.DBGPRINTF(12, TAG, "onReceivedConRespConnectionError("+application+") \n");
    	IccConnection connection = connectionForApp(application);

    	if (connection != null) {
        	// clean up connection
    		removeConnection(application);
        }

        // alert original sender
        _serviceClientListener.onConnectionError(application, errorCode, errorMessage, requestID);
    }

     /**
      * Client side of a CON_RESP. An error code goes to the auth delegation listener when
      * authError is set, and otherwise to onReceivedConRespConnectionError, which drops queued
      * requests for 504, 509 and 510. A success can carry a connection part, serverCert and port,
      * which connects the client socket. It can also carry an auth part, clientPublic and
      * securePackage, whose decrypted auth key is delivered or handed to migration.
      */
     private void processConResp(String application,  String sender, String senderApp, Map<String, Object> response, ProtocolVersion version) {
 		GTLog.DBGPRINTF(16, TAG, "processConResp("+application+")\n");

         ActivationResponse responseWrapper = ActivationResponse.fromMap(response);

         if (responseWrapper.code != null) { // an error

 			GTLog.DBGPRINTF(12, TAG, "processConResp(): error received:" +
                     responseWrapper.code + " : " + responseWrapper.message + "\n");

             // Check for authError
             if (responseWrapper.authError && _authDelegClientListener != null)
             {
                 // The state is reset only when no intents are waiting in the request queue.
                 if(_iccRequestQueue.isIccRequestQueueEmpty())
                     setIccManagerState(0);
                 _authDelegClientListener.reportCode(sender, responseWrapper.code);
             } else {
                int errorCode = responseWrapper.code;
        		if (errorCode == 504
        				|| errorCode == 509
        				|| errorCode == 510) {
        			removeRequestFromQueue(sender);
        		}
        		onReceivedConRespConnectionError(application, responseWrapper.code,
        				responseWrapper.message, responseWrapper.requestId);
             }
             return;
         }

        if ((responseWrapper.clientPublicKey != null) && (responseWrapper.securePackage != null)) {
            GTLog.DBGPRINTF(16, TAG, "processConResp(" + application + ") auth request\n");
            responseWrapper.isAuthRequest = true; //auth request
        }

        if ((responseWrapper.serverCert != null) && (responseWrapper.port != null)) {
            GTLog.DBGPRINTF(16, TAG, "processConResp(" + application + ") connection request\n");
            responseWrapper.isConnectionRequest = true; //connection request
        }

        if (!responseWrapper.isAuthRequest && !responseWrapper.isConnectionRequest) {
			GTLog.DBGPRINTF(12, TAG, "processConResp(" + application
					+ ") ERROR: neither auth or connection!\n");
            return;
        }
        // An auth response may carry a new feature-set token, which replaces the stored one.
        if (responseWrapper.isAuthRequest && responseWrapper.featureSet != null) {
            featureSetBridge.setToken(responseWrapper.featureSet);
        }



        final IccConnection connection;
        if (responseWrapper.isConnectionRequest)
        {
        	GTLog.DBGPRINTF(16, TAG, "processConResp(): port="+responseWrapper.port+"\n");

            // Only an explicit false blocks the connection; a missing enterpriseUserMatch lets it
            // proceed.
            if (responseWrapper.enterpriseUserMatch != null && !responseWrapper.enterpriseUserMatch)
            {
            	GTLog.DBGPRINTF(16, TAG, "processConResp(): enterprise user does not match\n");
                sendLocalIccErrorMessage(true, application, "Enterprise user number does not match", ErrorCode.SERVICES_ENTERPRISE_USER_NOT_MATCH);
                removeConnection(application);
                return;
            }

            // look for the connection object by application or package name
            connection = connectionForAppOrPackage(application, sender);

            if(connection == null)
            {
                // Prefers the request id parsed by ActivationResponse and falls back to the raw
                // annotation value.
                if(responseWrapper.requestId != null)
                {
                    onReceivedConRespConnectionError(application,
                            500, "missing connection object",
                            responseWrapper.requestId);
                }
                else
                {
                    onReceivedConRespConnectionError(application,
                            500, "missing connection object",
                            (String) response.get("requestId"));
                }
                return;
            }

            connection.setEnterpriseUserMatch(responseWrapper.enterpriseUserMatch);

            // A port must be positive. Zero or missing reports a 500, and a failed connect reports
            // "connecting to server failed 2".
            if(responseWrapper.port != null && responseWrapper.port>0)
            {
            	GTLog.DBGPRINTF(16, TAG, "processConResp(): connect to port "+responseWrapper.port+"\n");
                boolean status = connection.connect(responseWrapper.port);

                if(!status)
                {
                    onReceivedConRespConnectionError(application,
                            500, "connecting to server failed 2",
                            responseWrapper.requestId);
                    return;
                }

				GTLog.DBGPRINTF(16, TAG, "processConResp(): connect to server SUCCESS\n");
            }
            else
            {
                onReceivedConRespConnectionError(application,
                        500, "connect requested but no port received",
                        responseWrapper.requestId);
                return;
            }

            connection.serverCert = responseWrapper.serverCert;

        }

        if (responseWrapper.isAuthRequest)
        {
            boolean isMigrationResponse = isMigrationResponse(responseWrapper, application);
            GTLog.DBGPRINTF(14, TAG, "processConResp(): migration response: " + isMigrationResponse);

            // Outside migration, an explicit auth enterprise mismatch is fatal only when
            // dispatchStatus writes a non-zero result. With no listener, result stays 0 and the
            // check is deferred.
            if ((false == isMigrationResponse) && Boolean.FALSE.equals(responseWrapper.authEnterpriseUserMatch))
            {
                int result = 0;
                if (_authDelegClientListener != null) {
                    IntHolder result2 = new IntHolder(0);
                    _authDelegClientListener.dispatchStatus(result2, null);
                    result = result2.getValue();
                }

                if (0 != result)
                {
                    GTLog.DBGPRINTF(14, TAG, "processConResp() - Enterprise user does not match for auth\n");

                    if (_authDelegClientListener != null) {
                        _authDelegClientListener.deliverData(null, application, false,
                                ICC_ERROR_ENTERPRISE_USER_NOT_MATCH, null);
                    } else {
						GTLog.DBGPRINTF(16, TAG, "processConResp(): No auth delegate registered.\n");
                    }

                    return;
                }

				GTLog.DBGPRINTF(14, TAG, "processConResp() - deferring enterprise user number match\n");
            }

            if (responseWrapper.clientPublicKey == null || responseWrapper.securePackage == null){
				if (_authDelegClientListener != null) {
					String sendingApp = application;
					GTLog.DBGPRINTF(12, TAG, "processConResp() - " + sendingApp + " failed with code:" + responseWrapper.code);
					_authDelegClientListener.deliverData(null, sendingApp, false, responseWrapper.code, null);
				}

                return;
            }

            if (_authDelegClientListener != null) {

                if (responseWrapper.securePackage != null && responseWrapper.clientPublicKey != null)
                {

                    // The container is looked up by application here, whatever the protocol
                    // version.
                    GTContainerCrypto dhContainer = _dhContainerStore.get(application);

                    if (dhContainer == null) {
						GTLog.DBGPRINTF(12, TAG, "processConResp() - no DH container\n");
                        return;
                    }

                    byte[] authKey = ICCCoreProtocolHelpers.extractAuthKey(dhContainer,
							responseWrapper.clientPublicKey,
							responseWrapper.securePackage);

                    // If the current container cannot extract the key, the container moved to
                    // _dhContainerStoreBackup when a newer one replaced it is tried.
                    if (authKey == null) {

						GTLog.DBGPRINTF(16, TAG, "processConResp() - Try using backup dh container\n");
                    	dhContainer = _dhContainerStoreBackup.get(application);

						if (dhContainer == null) {
                    		GTLog.DBGPRINTF(12, TAG, "processConResp() - no backup DH container. Cannot decrypt secure package! \n");
                    		return;
                    	}

                    	authKey = ICCCoreProtocolHelpers.extractAuthKey(dhContainer,
								responseWrapper.clientPublicKey,
								responseWrapper.securePackage);
                    }

                    if (authKey == null) {

						GTLog.DBGPRINTF(12, TAG, "processConResp(): Failed to extract auth key\n");

                        _authDelegClientListener.deliverData(null, application, false, -1, "Failed to extract Auth Key");
                        return;
                    }

					GTLog.DBGPRINTF(16, TAG, "processConResp(): Extracted auth key successfully\n");

					// For versions other than V1, the peer bundle is the part of application
					// before the GDIccService service name, minus the one separator character in
					// front of it. For example, "pkg." followed by that name gives "pkg".
					if (IccIntents.isNotV1(version)) {

                        String peerBundle = application.substring(0, application.indexOf("com.solmetro.gd.service.GDIccService") - 1);

						if (isMigrationResponse) {
                        	tryMigrate(application, authKey,
									responseWrapper.enrolAddress);

                        } else {
                            // When the peer bundle is the registered auth delegate, the key is
                            // delivered under the delegate id. In both branches the connection
                            // under the delivered name is removed.
                            if (_currentAuthDelegateBundleId != null
								&& _currentAuthDelegateBundleId.equals(peerBundle)) {

                                _authDelegClientListener.deliverData(authKey, _currentAuthDelegateBundleId, true,
                                    0, null);
                                removeConnection(_currentAuthDelegateBundleId);

							} else {
                                _authDelegClientListener.deliverData(authKey, peerBundle, true,
                                    0, null);
                                removeConnection(peerBundle);
                            }
                        }
                    } else {
                        _authDelegClientListener.deliverData(authKey, application, true,
                                0, null);
                        removeConnection(application);
                    }
                }
            } else {
				GTLog.DBGPRINTF(16, TAG, "processConResp(): No auth delegate registered.\n");
            }
        }
    }

    /**
     * Normalizes peer error codes. 500, 501 and 503 become SERVICES_GENERAL. 504, 509 and 510
     * become SERVICES_NOT_ALLOWED and also drop queued requests for the sender. Any other code
     * passes through with its own message. Responses without a code are ignored.
     */
    private void processErrorResponse(String application, String sender, Map<String, Object> response) {
        GTLog.DBGPRINTF(16, TAG, "processErrorResponse(" + application + ")\n");
        ActivationResponse responseWrapper = ActivationResponse.fromMap(response);
        if (responseWrapper.code != null) {
            GTLog.DBGPRINTF(12, TAG, "processErrorResponse(): error received:" + responseWrapper.code + " : "
                    + responseWrapper.message + "\n");
            int receivedCode = responseWrapper.code;
            int errorCode;
            String errorMessage;
            if (receivedCode == 500 || receivedCode == 501 || receivedCode == 503) {
                ErrorCode errorType = ErrorCode.SERVICES_GENERAL;
                errorCode = errorType.getCode();
                errorMessage = errorType.describe();
            } else if (receivedCode == 504 || receivedCode == 509 || receivedCode == 510) {
                removeRequestFromQueue(sender);
                ErrorCode errorType = ErrorCode.SERVICES_NOT_ALLOWED;
                errorCode = errorType.getCode();
                errorMessage = errorType.describe();
            } else {
                errorCode = responseWrapper.code;
                errorMessage = responseWrapper.message;
            }
            onReceivedConRespConnectionError(application, errorCode, errorMessage, responseWrapper.requestId);
        }
    }

    /*
     * Test whether the message is from migration or normal auth
     */
    private boolean isMigrationResponse(ActivationResponse responseWrapper,
			String application) {

    	// A response counts as migration only if application contains the GDIccService name, if
    	// enterpriseUserMatch or strictEnterpriseUserMatch is explicitly false, and if the peer
    	// package matches the registered auth delegate.
    	if (!application.contains("com.solmetro.gd.service.GDIccService")) {
            GTLog.DBGPRINTF(13, TAG, "isMigrationResponse: Icc version mismatch\n");
            return false;
    	}

		boolean isAuthEnterpriserMatch = Boolean.FALSE
				.equals(responseWrapper.enterpriseUserMatch)
				|| Boolean.FALSE
						.equals(responseWrapper.strictEnterpriseUserMatch);// is
																			// migration
																			// match
																			// false?
        if (!isAuthEnterpriserMatch) {// this is a normal auth check
			return false;
        }

        // Same prefix extraction as in processConResp: everything before the service name, minus
        // one separator character.
        String authDelApp = application.substring(0, application.indexOf("com.solmetro.gd.service.GDIccService")-1);
        // the sender has to be the registered auth delegate
		if (!isAuthDelegateNativeIdPackageMatch(authDelApp)) {
			GTLog.DBGPRINTF(13, TAG, "isMigrationResponse: Auth delegate bundle id mismatch\n");
			return false;
        }

        return true;
    }

    /**
     * Asks the migration handler what to do with the key. MIGRATE delivers it to the current
     * delegate with code 5 and, when a migration listener is set, starts migration. LOCK reports
     * code 1 for application with no key. AUTHENTICATE delivers the key with code 0, and any other
     * action does nothing.
     */
    private void tryMigrate(String application, byte[] authKey, String enrollAddress) {

        if (migrationResponseHandler == null) {
			GTLog.DBGPRINTF(12, TAG, "tryMigrate(): migrationAction is null");
            return ;
        }
        AuthDelMigrationResponseHandler.ACTION_ON_RESPONSE migrationAction = migrationResponseHandler.onMigrationResponse(authKey);
		GTLog.DBGPRINTF(16, TAG, "tryMigrate(): migrationAction: "
				+ migrationAction);
        switch(migrationAction){
        case MIGRATE:
            _authDelegClientListener.deliverData(authKey, _currentAuthDelegateBundleId, true, ICC_ERROR_SHOULD_MIGRATE_CONTAINER, null);
			if (_authDelMigrationListener != null) {
				_authDelMigrationListener.shouldStartMigration(authKey,
						enrollAddress);
			}

            break;
        case LOCK:
			_authDelegClientListener.deliverData(null, application, false,
					ICC_ERROR_FAILURE_SECURITY, null);
			break;
		case AUTHENTICATE:
            _authDelegClientListener.deliverData(authKey, _currentAuthDelegateBundleId, true, 0, null);
            break;
        default:
            break;
        }
    }

    /**
     * Delegates to ReauthRequestToHandle with the current auth delegate id; onSideChannelData does
     * not use its result.
     */
    private boolean processReauthReq(String application, String sender, String senderApp, Map<String, Object> startInfo, ProtocolVersion version)
    {
        GTLog.DBGPRINTF(16, TAG, "processReauthReq("+application+") IN (((((((((((((((((((("+"\n");
        ReauthRequestToHandle request = new ReauthRequestToHandle(this, startInfo);
        return request.process(application, sender, senderApp, version, this._currentAuthDelegateBundleId);
    }

    /**
     * True if app equals the delegate id, or equals the delegate id cut at the first SERVICE_NAMES
     * entry (in list order) that occurs in it. Only that first entry is tried, and a null delegate
     * id never matches. Example: delegate "pkgS" with S a service name matches app "pkg".
     */
    private boolean isAuthDelegateNativeIdPackageMatch(String app) {

    	String authDelegateId = _currentAuthDelegateBundleId;
    	if (authDelegateId != null) {
        if (authDelegateId.equals(app)) {
            return true;
        } else {
			for (String serviceName : IccComponentNames.SERVICE_NAMES) {
        			 int serviceNameLoc = _currentAuthDelegateBundleId.lastIndexOf(serviceName);
        	         if (-1 != serviceNameLoc)
        	         {
                         String delegatePkg = _currentAuthDelegateBundleId.substring(0, serviceNameLoc);
                         return delegatePkg.equals(app);
        	         }
        		}
        }
        }

		GTLog.DBGPRINTF(13, TAG,
				"isAuthDelegateNativeIdPackageMatch: package name doesn't match: currentAuthDelegateBundleId = "
						+ _currentAuthDelegateBundleId + ", packageName = " + app
						+ "\n");
    	return false;
    }


    /**
     * Null on either side never matches; (7, 7) gives true and (7, null) gives false.
     */
    public boolean isEnterpriseMatch(Integer value, Integer sideChannelData) {
        return value != null && sideChannelData != null && value.intValue() == sideChannelData.intValue();
    }

    /**
     * Delegates the reauth response to ReauthResponseToHandle, with the current auth delegate id
     * and the peer's protocol version.
     */
    private void processReauthResp(String application, Map<String, Object> responseData, ProtocolVersion version)
    {
        ReauthResponseToHandle response = new ReauthResponseToHandle(this, application, responseData);
        response.process(_currentAuthDelegateBundleId, version);
    }

    /**
     * Removes the connection when a response cannot be sent from the background; queued requests
     * and replies are left alone.
     */
    private void cleanupInBackground(String application){
    	 GTLog.DBGPRINTF(14, TAG, "In Background so not sending Response\n");

    	 // cleanup if the connection is not authorized
         IccConnection connection = connectionForApp(application);
         if (connection != null) {
         	GTLog.DBGPRINTF(16, TAG, "Remove connection\n");
         	removeConnection(application);
         }
    }

    /**
     * Always throws SERVICES_APP_NOT_FOUND with a message naming the app's sc2 scheme, so code
     * after a call to it does not run.
     */
    private void handleApplicationNotInstalled(String application)
            throws IccException {
        String error = "IccManager::sendResponseUsingV2: cannot open the URL resource for custom scheme: "
                + application
                + ".sc2 Ensure that an application is installed that responds to the custom URL scheme.\n";
        GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + application
                + " ) OUT: " + error + "\n");
        throw new IccException(
                ErrorCode.SERVICES_APP_NOT_FOUND, 0, error);
    }

    /**
     * Called when a peer connects to this side's server. The certificate the peer presents must
     * byte-equal the clientCert received in its CON_REQ, or a 506 goes back and false is returned.
     * The service listener then decides, and a refusal also sends a 506. Pending queues are
     * drained after a passed certificate check even if the listener refuses.
     */
    public synchronized boolean onServerConnected(IccConnection connection, byte[] clientCertificate) {
        GTLog.DBGPRINTF(16, TAG, "onServerConnected()\n");
        GTLog.DBGPRINTF(16, TAG, "connected to "+connection.getPeerId()+"\n");
    	// Read before any error is sent, so replies to the peer carry the last request id sent on
    	// this connection.
    	String lastReqID = getLastRequestID(connection.getPeerId());
        // Now Check the certificate
        if(!certificatesMatch(clientCertificate, connection.clientCert)) {
        	sendRemoteIccErrorMessage(connection, 506, "server connection error 1 - certificates", lastReqID);
            return false;
        }
        boolean result = _serviceListener.onConnected(connection.getPeerPkg(),clientCertificate,connection.clientCert, connection.isEnterpriseUserMatch());
        if(!result) {
        	sendRemoteIccErrorMessage(connection, 506, "server connection error 2", lastReqID);
        }

        processPendingRequests();
        return result;
    }

    /**
     * Client-side counterpart of onServerConnected. The server's certificate must equal the
     * serverCert from the CON_RESP or STREAM_PUSH, and failures are reported to the local client
     * listener instead of the peer. Queues are drained after a passed certificate check.
     */
    public synchronized boolean onClientConnected(IccConnection connection, byte[] serverCertificate) {
        GTLog.DBGPRINTF(16, TAG, "onClientConnected()\n");
        GTLog.DBGPRINTF(16, TAG, "connected to "+connection.getPeerId()+"\n");
        // Now Check the certificate
        if(!certificatesMatch(serverCertificate, connection.serverCert)) {
            sendLocalIccErrorMessage(true, connection.getServiceBundleId(), "client connection error 1 - certificates");
            return false;
        }
        boolean result = _serviceClientListener.onConnected(connection.getServiceBundleId(), serverCertificate,
                connection.serverCert, connection.isEnterpriseUserMatch());
        if(!result) {
            sendLocalIccErrorMessage(true, connection.getServiceBundleId(), "client connection error 2");
        }

        processPendingRequests();
        return result;
    }

    /**
     * On the client side, it tells the client listener (code -1) and also sends a local error
     * bundle. On the server side, it sends a 500 to the peer. In both cases the connection is
     * removed last.
     */
    void onConnectionError(IccConnection connection, boolean isClient, String reason) {
        GTLog.DBGPRINTF(12, TAG, "+ onConnectionError(isClient="+isClient+") "+reason+"\n");
        String connectionPeerId = connection.getPeerId();
    	String lastReqID = getLastRequestID(connectionPeerId);

    	GTLog.DBGPRINTF(12, TAG, "onConnectionError(lastSentRequestID =" + lastReqID +")\n");

        if(isClient) {
        	_serviceClientListener.onConnectionError(connectionPeerId, -1, reason, lastReqID);
            sendLocalIccErrorMessage(true, connectionPeerId, "connection error client ("+reason+")");

        } else {
        	sendRemoteIccErrorMessage(connection, 500, "connection error server ("+reason+")", lastReqID);
        }
    	// clean up connection, after the local error has read the request id through it
    	removeConnection(connectionPeerId);
        GTLog.DBGPRINTF(12, TAG, "- onConnectionError\n");
    }

    /**
     * Routes the request for the next chunk of outgoing attachment data to the client or server
     * listener by isClient. Calls are made one at a time under m_syncSendObject, and the
     * listener's answer is returned.
     */
    boolean onReadyToSendAttachmentData(byte[] bytes, IntHolder length,
        String filename,
        IntHolder index,
			boolean isClient, boolean isFinished, String reqID) {

        GTLog.DBGPRINTF(16, TAG, "onReadyToSendAttachmentData requestID: "+reqID+"\n");
        boolean status = false;
		synchronized (m_syncSendObject) {
        if(isClient)
			status = _serviceClientListener.onReadyToSendAttachmentData(bytes, length, filename, index, isFinished, reqID);
        else
			status = _serviceListener.onReadyToSendAttachmentData(bytes, length, filename, index, isFinished, reqID);
        return status;
        }
    }

    /**
     * Routes an incoming attachment chunk to the client or server listener by isClient, under the
     * receive lock shared with message delivery, and returns the listener's answer.
     */
    boolean onReceiveAttachmentData(byte[] bytes, String filename, boolean isFinished,
			int totalLength, boolean isClient, String reqID) {
        boolean status = false;
        synchronized (m_syncReceiveObject) {
            GTLog.DBGPRINTF(16, TAG, "onReceiveAttachmentData requestID: " + reqID + "\n");
            if (isClient)
				status = _serviceClientListener
						.onReceiveAttachmentData(bytes, totalLength, filename,
								isFinished, reqID);
            else
				status = _serviceListener.onReceiveAttachmentData(bytes,
						totalLength, filename, isFinished, reqID);
        return status;
        }

    }

    /**
     * Announces the number of incoming attachments for a request to the matching listener, under
     * the receive lock.
     */
    void onReceivingAttachments(IccConnection connection, int numberOfAttachments, boolean isClient, String reqID) {
		synchronized (m_syncReceiveObject) {
		if(isClient)
			_serviceClientListener.onReceivingAttachments(connection.getApplicationName(),
					numberOfAttachments, reqID);
		else
			_serviceListener.onReceivingAttachments(connection.getApplicationName(), numberOfAttachments, reqID);
        }
    }

    /**
     * Announces one incoming attachment file and its length to the matching listener, under the
     * receive lock.
     */
    void onReceivingAttachmentFile(IccConnection connection, String filename, long length, boolean isClient, String reqID) {
		synchronized (m_syncReceiveObject) {
		if(isClient)
			_serviceClientListener.onReceivingAttachmentFile(connection.getApplicationName(),
					filename, length, reqID);
		else
			_serviceListener.onReceivingAttachmentFile(connection.getApplicationName(), filename, length, reqID);
        }
    }

    /**
     * Parses the JSON into holders and routes it. An error code (anything but Integer.MIN_VALUE)
     * becomes an error bundle for the client listener. An operation id marks an incoming service
     * request for the server listener, and anything else is a response for the client listener. A
     * JSON parse failure is only logged, and the message is still routed with whatever holders
     * were filled.
     */
    public void onReceiveMessage(IccConnection connection, String message) {
        synchronized (m_syncReceiveObject) {
            GTLog.DBGPRINTF(16  , TAG, "onReceiveMessage() IN\n");

            final ValueHolder <String> opID = new ValueHolder<String>(null);
            final ValueHolder <String> requestID = new ValueHolder<String>(null);
            final ValueHolder <String> serviceID = new ValueHolder<String>(null);
            final ValueHolder <String> errorMessage = new ValueHolder<String>(null);
            // stays Integer.MIN_VALUE unless an error code is received
            final ValueHolder <Integer> error = new ValueHolder<Integer>(Integer.MIN_VALUE);
            // Set by the server to indicate if the error code supplied by the client is custom (i.e. client application specific) or ICC (internal error constants)
            final ValueHolder<Boolean> customErrorCode = new ValueHolder<Boolean>(Boolean.TRUE);
            final ValueHolder <Object> payLoad = new ValueHolder<Object>(null);
            final ValueHolder <String> payloadType = new ValueHolder<String>(null);

            try {
                IccJsonCommandProcessor.parseMessageObject(message, opID, requestID, serviceID,
                    errorMessage, payloadType, payLoad, error, customErrorCode);
            } catch (JSONException e) {
                GTLog.DBGPRINTF(12, TAG, "onReceiveMessage() caught JSONException in parsing: " + e.getMessage()+"\n");
            }

            // Error replies keep the sender's custom-error flag, which defaults to true when the
            // message does not say.
            if (error.getValue().intValue() != Integer.MIN_VALUE) {
                GTLog.DBGPRINTF(12, TAG, "onReceiveMessage() error received\n");
                final Bundle payLoadBundle = new Bundle();
                final Serializable payLoadToSend = ICCCoreProtocolHelpers.getSerializableIfValid(payLoad);

                Integer errorCode = error.getValue();
                Boolean customError = customErrorCode.getValue();
                payLoadBundle.putString("GDServicesBundleTypeKey", "GDBundleTypeError");
                payLoadBundle.putString("GDServicesErrorMessageKey", errorMessage.getValue());
                payLoadBundle.putSerializable("GDBundleErrorCode", errorCode);
                payLoadBundle.putSerializable("GDBundleCustomError", customError);

                // A payload that getSerializableIfValid rejects is left out, but the error bundle
                // is still delivered.
                if (payLoadToSend != null)
                    payLoadBundle.putSerializable("GDBundlePayLoad", payLoadToSend);

                _serviceClientListener.onReceiveMessage(connection.getApplicationName(), payLoadBundle, connection.getAttachments(),
                    requestID.getValue());

            } else {
                if (opID.getValue() != null) { // this is a service request
                    GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() service request received\n");

                    final Serializable payLoadToSend = ICCCoreProtocolHelpers.getSerializableIfValid(payLoad);

                    // Without a valid payload the listener gets a null bundle, not an empty one.
                    Bundle payLoadBundleToSend = null;

                    if (payLoadToSend != null) {
                        payLoadBundleToSend = new Bundle();
                        payLoadBundleToSend.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                        payLoadBundleToSend.putSerializable("GDBundlePayLoad", payLoadToSend);
                    }
                    _serviceListener.onReceiveMessage(connection.getApplicationName(), opID.getValue(),
                        serviceID.getValue(), payloadType.getValue(), payLoadBundleToSend, connection.getAttachments(), requestID.getValue());
                } else {
                    GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() service client response received\n");

                    Serializable payLoadToSend;
                    payLoadToSend = ICCCoreProtocolHelpers.getSerializableIfValid(payLoad);

                    Bundle payLoadBundleToSend = null;

                    if (payLoadToSend != null) {
                        payLoadBundleToSend = new Bundle();
                        payLoadBundleToSend.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                        payLoadBundleToSend.putSerializable("GDBundlePayLoad", payLoadToSend);
                    }
                    _serviceClientListener.onReceiveMessage(connection.getApplicationName(), payLoadBundleToSend, connection.getAttachments(),
                        requestID.getValue());
                }
            }
            GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() OUT\n");
        }

    }

	/**
	 * Lets a connection fetch this side's certificate, key and enterprise user number: from the
	 * client listener by service bundle id, or from the server listener by peer package. It holds
	 * the instance monitor while doing so.
	 */
	public boolean getCertKeyAndEun(final IccConnection connection,
			GrowableByteBuffer certificate, GrowableByteBuffer key,
			IntHolder enterpriseUserNumber, boolean isClient) {
        synchronized(this) {
        	if(isClient)
        		return _serviceClientListener.onReadyToConnect(connection.getServiceBundleId(), certificate, key, null, enterpriseUserNumber);
        	else
				return _serviceListener.onReceivedConnectionRequest(
						connection.getPeerPkg(), certificate, key, null,
						enterpriseUserNumber);
        }
    }

	/**
	 * Null when the peer id is null or no connection matches it through connectionForApp's name
	 * rules.
	 */
	private String getLastRequestID(String connectionPeerId) {

		if (connectionPeerId != null) {
			IccConnection connection = connectionForApp(connectionPeerId);
			if (connection != null)
				return connection.lastSentRequestID;
		}
		return null;
	}

	/**
	 * Unlike most callbacks here, a missing listener is tolerated and the notice is dropped.
	 */
	public void onMessageSent(boolean isClient, String remote_app_name,
			String[] attachments, String reqID) {

		if (isClient) {
			if (_serviceClientListener != null)
				_serviceClientListener.onMessageSent(remote_app_name, reqID,
						attachments);
		} else {
			if (_serviceListener != null)
				_serviceListener.onMessageSent(remote_app_name, reqID,
						attachments);
		}
	}

    /**
     * Sends CSR_REQ with authorize true and connect false. Because authorize is true, isGdWear
     * targets skip the foreground check, and other targets lose their connection if this process
     * is in the background.
     */
    public void sendCsrRequest(String application, String appId, String appName,
                               String appVersion, String localAddress, String requestCSR, String upn, String csrToken,
                               String requestId, IccTarget target) throws IccException {
        Map<String, Object> sideChannelData = new HashMap<String, Object>(7);
        sideChannelData.put("appID", appId);
        sideChannelData.put("appName", appName);
        sideChannelData.put("appVersion", appVersion);
        sideChannelData.put("appLocalAddress", localAddress);
        sideChannelData.put("reqcsr", requestCSR);
        sideChannelData.put("upn", upn);
        sideChannelData.put("csrtoken", csrToken);

        sendRequestUsingV2(application, target, false, true, true, sideChannelData, MessageType.CSR_REQ, requestId);
    }

    /**
     * Sends ACT_REQ with authorize true; SPEKESupported is always sent as true, and the peer's
     * processActReq passes it to its validator.
     */
    public void sendActRequest ( String application, String appId, String appName,
                                 String appVersion, String localAddress, String nonce, String requestId,
                                 IccTarget target) throws IccException {
        Map<String, Object> sideChannelData = new HashMap<String, Object>(5);
        sideChannelData.put("appID", appId);
        sideChannelData.put("appName", appName);
        sideChannelData.put("appVersion", appVersion);
        sideChannelData.put("appLocalAddress", localAddress);
        sideChannelData.put("nonce", nonce);
        sideChannelData.put("SPEKESupported", Boolean.TRUE);

        sendRequestUsingV2(application, target, false, true, true, sideChannelData, MessageType.ACT_REQ, requestId);
    }

    /**
     * Writes the reply straight to the connected socket. A bundle typed GDBundleTypeError becomes
     * an error JSON with its code, custom flag and message; otherwise only GDBundlePayLoad is
     * sent. Send status 503 maps to SERVICES_IN_USE, which QueueProcessorThread retries once, and
     * any other non-zero status maps to SERVICES_GENERAL. The foreground request comes only after
     * a successful send.
     */
    public synchronized void sendReplyTo(String appName, Bundle response, ForegroundPreference priority, String[] attrs, String lastSentRequestID)
            throws IccException {
        GTLog.DBGPRINTF(16, TAG, "sendReplyTo() IN\n");

        String responseMessage = null;
        Object payLoad;
        int errorCode = 0;
        boolean errorCustomCode = false;
        boolean isError = false;

        IccConnection connection = connectionForApp(appName);

        if(connection == null) {
            GTLog.DBGPRINTF(12, TAG, "The connection object is Null\n");
            throw new IccException(ErrorCode.SERVICES_NULL_CONNECTION);
        }
        connection.lastSentRequestID = lastSentRequestID;
        GTLog.DBGPRINTF(16, TAG, "sendReplyTo lastSentRequestID: " + lastSentRequestID+"\n");

        // A null bundle sends a plain response with a null payload.
        if (response != null) {
            String type = response.getString("GDServicesBundleTypeKey");
            if (type != null && type.equals("GDBundleTypeError")) {
                isError = true;
                responseMessage = response.getString("GDServicesErrorMessageKey");
                errorCode = response.getInt("GDBundleErrorCode");
                errorCustomCode = response.getBoolean("GDBundleCustomError");

                GTLog.DBGPRINTF(16, TAG, "sendReplyTo() " + responseMessage+"\n");
            }
            payLoad = response.get("GDBundlePayLoad");
        } else {
            payLoad = null;
        }

        JSONObject message = null;

        GTLog.DBGPRINTF(16, TAG, "sendReplyTo() requestID: " + lastSentRequestID+"\n");

        try {
            if (isError) {
                message = IccJsonCommandProcessor.constructICCErrorJson(lastSentRequestID,
                        errorCode, errorCustomCode, responseMessage, payLoad);
            } else {
                message = IccJsonCommandProcessor.constructICCResponseJson(lastSentRequestID,
                        payLoad);
            }
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendReplyTo() caught JSON exception" + e.getMessage()+"\n");
            throw new IccException(ErrorCode.SERVICES_INVALID_PARAMS);
        }

        int status = connection.send(message, attrs);

        if(status == 503) {
            GTLog.DBGPRINTF(12, TAG, "sendReplyTo() service in use\n");
            throw new IccException(ErrorCode.SERVICES_IN_USE, 0, "service in use");
        } else if(status !=0) { // 0 means no error
            GTLog.DBGPRINTF(12, TAG, "sendReplyTo() general error\n");
            throw new IccException(ErrorCode.SERVICES_GENERAL);
        }
        if (priority == ForegroundPreference.PreferPeerInForeground) {
            try {
                bringToFront(appName);
            } catch (IccException e) {
                // remember the request so that the peer can be brought to front later
                _pendingFrontRequest.put(lastSentRequestID, appName);

                GTLog.DBGPRINTF(12, TAG, "sendReplyTo() exception on bring to front" + e.getMessage()+"\n");
                // The reply has already been sent; this exception only tells the caller, and
                // QueueProcessorThread uses the stored entry to retry FRONT.
                throw new IccException(ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND, 0, e.getMessage());
            }
        }

    }

    /**
     * Puts connect and authorize into the annotations and also passes them as flags. With
     * foreGroundTest true and the default clearOldConnection, a background process loses the
     * connection and the matching queued request.
     */
    public void sendConRequest(String application, boolean connect, boolean authorize, boolean foreGroundTest, String requestID, IccTarget theTarget) throws IccException {

        Map<String,Object> startInfo = new HashMap<String,Object>(4);
        startInfo.put("connect", connect);
        startInfo.put("authorize", authorize);

        sendRequestUsingV2(application, theTarget, connect, authorize, foreGroundTest, startInfo, MessageType.CON_REQ, requestID);
    }

    /**
     * Builds the JSON {code, provID, pin, enrolAddress}, with null strings replaced by empty ones.
     * It encrypts that with the container stored for sender by processActReq, and sends it as
     * ACT_RESP together with this side's public key. It throws SERVICES_GENERAL when no container
     * exists. No foreground check is made, but a background process still removes nothing because
     * the check is off.
     */
    public void sendActResponse(String sender, int code, String provId, String pin, String enrolAddress)
			throws IccException {
        GTLog.DBGPRINTF(16, TAG, "sendActResponse("+sender+") IN **************************"+"\n");

        GTContainerCrypto dhContainer = _dhContainerStore.get(sender);
        if (dhContainer == null) {
			GTLog.DBGPRINTF(12, TAG, "sendActResponse( " + sender
					+ " ) OUT: " + "No DH container found\n");

			throw new IccException(ErrorCode.SERVICES_GENERAL, 0,
					"No DH container found");
        }

        String dhsPackage = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", code);
            jsonObj.put("provID", provId == null ? "" : provId);
            jsonObj.put("pin", pin == null? "" : pin);
            jsonObj.put("enrolAddress", enrolAddress == null? "" : enrolAddress);

            dhsPackage = jsonObj.toString();
        } catch (JSONException e) {
			GTLog.DBGPRINTF(12, TAG, "sendActResponse(): JSON exception: "
					+ e.getMessage() + "\n");

			throw new IccException(ErrorCode.SERVICES_GENERAL, 0,
					e.getMessage());
        }

        byte []dhPackage = dhContainer.encryptDataUsingDerivedKey(dhsPackage.getBytes(), dhContainer.getDerivedKey());
        byte []localPublicKey = dhContainer.getPublicKey();

        Map<String,Object> startInfo = new HashMap<String,Object>(4);
        startInfo.put("clientPublic", localPublicKey);
        startInfo.put("securePackage", dhPackage);

        sendResponseUsingV2(sender, null, startInfo, MessageType.ACT_RESP, true);
		GTLog.DBGPRINTF(16, TAG, "sendActResponse(" + sender + ") OUT ++++++++++++++++++++++++++"
				+ "\n");
    }

    /**
     * CSR counterpart of sendActResponse: encrypts {code, certificate}, with a null certificate
     * sent as empty, using the container stored for sender, and sends it as CSR_RESP.
     */
    public void sendCSRResponse(String sender, int code,
			String certificate) throws IccException {
		GTLog.DBGPRINTF(16, TAG, "sendCSRResponse(" + sender + ") IN **************************"
				+ "\n");

		GTContainerCrypto dhContainer = _dhContainerStore.get(sender);
		if (dhContainer == null) {
			GTLog.DBGPRINTF(12, TAG, "sendCSRResponse( " + sender + " ) OUT: "
					+ "No DH container found\n");

			throw new IccException(ErrorCode.SERVICES_GENERAL, 0,
					"No DH container found");
		}

		String dhsPackage = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("certificate", certificate == null ? "" : certificate);

			dhsPackage = jsonObj.toString();
		} catch (JSONException e) {
			GTLog.DBGPRINTF(12, TAG, "sendCSRResponse(): JSON exception: "
					+ e.getMessage() + "\n");

			throw new IccException(ErrorCode.SERVICES_GENERAL, 0,
					e.getMessage());
		}

		byte[] dhPackage = dhContainer.encryptDataUsingDerivedKey(dhsPackage
				.getBytes(), dhContainer.getDerivedKey());
		byte[] localPublicKey = dhContainer.getPublicKey();

		Map<String, Object> startInfo = new HashMap<String, Object>(4);
		startInfo.put("clientPublic", localPublicKey);
		startInfo.put("securePackage", dhPackage);

		sendResponseUsingV2(sender, null, startInfo, MessageType.CSR_RESP, true);
		GTLog.DBGPRINTF(16, TAG, "sendCSRResponse(" + sender
				+ ") OUT ++++++++++++++++++++++++++" + "\n");
	}

    /**
     * Null on either side counts as a mismatch; two empty arrays match.
     */
    private static boolean certificatesMatch(byte[] c1, byte[] c2) {

        if ((c1 == null) || (c2 == null)) return false;

        return Arrays.equals(c1, c2);
    }

    /**
     * Reads and removes in one call, so a second call for the same id returns null.
     */
    public String isPendingFrontRequest(String requestID) {
    	String appName = _pendingFrontRequest.get(requestID);
    	_pendingFrontRequest.remove(requestID);
    	return appName;
    }

    /**
     * Needs the connection's service bundle id, peer package and peer activity. If any of them is
     * unset, the error is only logged and not sent.
     */
    private void sendRemoteIccErrorMessage(IccConnection connection, int errorCode, String errorMessage, String reqID) {
        GTLog.DBGPRINTF(12, TAG, "+ sendRemoteIccErrorMessage code="+errorCode+" message="+errorMessage+"\n");

        String dstApp = connection.getServiceBundleId();
        String dstPack = connection.getPeerPkg();
        String dstAct = connection.getPeerAct();

        if(dstApp == null || dstPack == null || dstAct == null) {
            GTLog.DBGPRINTF(12, TAG, "sendRemoteIccErrorMessage unable to send error as target data not set\n");
        } else {
            ICCCoreProtocolHelpers.sendRemoteErrorMessage(_sideChannel, dstApp, dstPack, dstAct,
                    errorCode, errorMessage, reqID, false, true, false, false);
        }

        GTLog.DBGPRINTF(12, TAG, "- sendRemoteIccErrorMessage\n");
    }

    private void sendStreamPushErrorMessage(IccConnection connection, String errorMessage, String requestId) {
        sendRemoteIccErrorMessage(connection, 500, errorMessage, requestId);
    }

    /**
     * Reports the error as SERVICES_GENERAL.
     */
    public void sendLocalIccErrorMessage(boolean isClient, String application, String errorMessage) {
        sendLocalIccErrorMessage(isClient, application, errorMessage, ErrorCode.SERVICES_GENERAL);
    }
    /**
     * Builds an error bundle in the same shape as one parsed from a peer: type GDBundleTypeError,
     * code, custom flag false and message. It is tagged with the last request id sent on the
     * connection for application and handed to the client or server listener.
     */
    public void sendLocalIccErrorMessage(boolean isClient, String application, String errorMessage, ErrorCode errorType) {
        GTLog.DBGPRINTF(12, TAG, "sendLocalIccErrorMessage() "+errorMessage+"\n");
        Bundle error = new Bundle();
        Integer errorCode = errorType.getCode();
        error.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeError");
        error.putSerializable("GDBundleErrorCode", errorCode);
        error.putSerializable("GDBundleCustomError", Boolean.FALSE);
        error.putSerializable("GDServicesErrorMessageKey", errorMessage);

        String requestID = getLastRequestID(application);

        if(isClient)
            _serviceClientListener.onReceiveMessage(application,error, null, requestID);
        else {
            _serviceListener.onReceiveMessage(application,null, null, null, error, null,
                requestID);
        }
    }

    public void setSideChannelService(SideChannelSignallingImpl _sideChannelService) {
        this._sideChannel = _sideChannelService;
    }

    public SideChannelSignallingImpl getSideChannel() {
        return _sideChannel;
    }

    public void setGDWearZenbeDexManager(ZenbeDexManager zenbeDexManager) {
        _zenbeDexManager = zenbeDexManager;
    }

    /**
     * Clears both queues, then closes and removes every connection. It works on a copy because
     * removeConnection changes the registry, and the registry is cleared at the end.
     */
    public synchronized void shutDownICC() {
        GTLog.DBGPRINTF(16, TAG, "shutDownICC()\n");
        clearQueues();
        HashMap<String, IccConnection> currentSessions = IccConnectionRegistrar.getInstance();
        // iterate over a copy as removeConnection modifies the map
        for (IccConnection connection : new ArrayList<IccConnection>(currentSessions.values())) {
            // Only connected sockets are closed here; removeConnection then closes each connection
            // it finds in the registry as well.
            if (connection.isSocketConnected()) {
                connection.close();
            }
            removeConnection(connection.getPeerId());
        }
        currentSessions.clear();
    }


    /**
     * A null request is ignored; otherwise the object is given this manager and sends itself.
     */
    public void sendReauthRequest(ReauthRequestToSend reauthData) throws IccException {
        if (reauthData == null) return;
        reauthData.setIccManager(this);
        reauthData.process();
    }

    public void sendReauthResponse(ReauthResponseToSend reauthData) throws IccException {
        if (reauthData == null) return;
        reauthData.setIccManager(this);
        reauthData.process();
    }

    /**
     * Entry point for incoming side-channel messages. It sets state 2, dispatches by command for
     * known protocol versions, and logs any Throwable instead of letting it escape. Afterwards the
     * state becomes 5 or 0 when the message was handled and no intents wait. It becomes 1 when
     * handled with intents waiting, and the queue is processed if unlocked. It becomes 5 when
     * processConReq declined. The method returns false only in that declined case.
     */
    public synchronized boolean onSideChannelData(IccMessage message, FeatureFlags state) {
        String application = message.getTargetAppId();
        String sender = message.getSenderPackage();
        String senderApp = message.getSenderActivity();
        String scheme = message.getScheme();
        ProtocolVersion version = message.getVersion();
        MessageType command = message.getCommandType();
        Map<String,Object> annotations = message.getAnnotations();

        boolean handled = true;

        if (state == null) {
            state = new FeatureFlags();
            GTLog.DBGPRINTF(13, TAG, "onSideChannelData() - containerState is null\n");
        }

        GTLog.DBGPRINTF(16, TAG, "onSideChannelData(annotations.size="+annotations.size()+") IN"+"\n");

        setIccManagerState(2);

        boolean zenbeDexEvent = false;

        try {
            boolean validAcion = IccIntents.isKnownVersion(version);

            if (validAcion) {
                GTLog.DBGPRINTF(14, TAG, "onSideChannelData() received: "+command+"<="+sender+" "+"\n");
                switch (command) {
                    case ACT_REQ:
                        processActReq(application, sender, senderApp, annotations,  version);
                        break;
                    case ACT_RESP:
                        processActResp(application, sender, senderApp, annotations,  version);
                        break;
                    case CSR_REQ:
                        processCsrReq(application, sender, senderApp, annotations, version);
                        break;
                    case CSR_RESP:
                        processCsrResp(application, sender, senderApp, annotations, version);
                        // A CSR response also brings this app to the front through the message's
                        // PendingIntent.
                        processFront(message);
                        break;
                    case CON_REQ: {
                        handled = processConReq(application, sender, senderApp, annotations, version, state);
                        if (!handled) { // if this is the case do the front call.
                            processFront(message);
                        }
                        break;
                    }
                    case CON_RESP: {
                        processConResp(application, sender, senderApp, annotations, version);
                        break;
                    }

                    case STREAM_PUSH: {
                        // If the push cannot be completed, a CON_REQ with connect true and
                        // authorize false goes back to the sender. It uses the fixed id
                        // Forced_reconnection_ID, skips the foreground check and keeps existing
                        // connections.
                        if(!processStreamPush(application,sender,senderApp, version, annotations, state)) {
                            // fallback to normal connect for the first send.
                            boolean fallBackMessageFlag = false;
                            MessageType messageType = MessageType.CON_REQ;
                            Map<String, Object> startInfo = new HashMap<String, Object>(4);
                            startInfo.put("connect", Boolean.TRUE);
                            startInfo.put("authorize", fallBackMessageFlag);
                            String theID = "Forced_reconnection_ID";
                            sendRequestUsingV2(sender, null, true, fallBackMessageFlag, false, startInfo, messageType, theID, false);
                        }
                        break;
                    }

                    case FRONT:
                        processFront(message);
                        break;

                    case FRONT_RESP:
                        GTLog.DBGPRINTF(14, TAG, "Received FRONT_RESP command\n");
                        break;

                    case ERROR:
                        processErrorResponse(application, sender, annotations);
                        break;

                    case REAUTH_REQ:
                        processReauthReq(application, sender, senderApp, annotations, version);
                        break;

                    case REAUTH_RESP:
                        processReauthResp(application, annotations, version);
                        break;


                    // Handled only when application is an isGdWear address, and then marked as an
                    // inter-device event for the final state choice.
                    case INTER_DEVICE_CON_REQ:
                        if(NodeAddressUtil.isGdWear(application)) {
                            _zenbeDexManager.processConReq(_authDelegServerListener, application, sender, senderApp, annotations);
                            zenbeDexEvent = true;
                        }
                        break;

                    case INTER_DEVICE_CON_RESP:
                        if(NodeAddressUtil.isGdWear(application))
                            _zenbeDexManager.processConResp(_authDelegClientListener, application, sender, senderApp, annotations);
                        break;

                    // Always marked as an inter-device event, unlike INTER_DEVICE_CON_RESP and
                    // INTER_DEVICE_CONTROL.
                    case INTER_DEVICE_ACT:
                        zenbeDexEvent = true;
                        _zenbeDexManager.processSubContainerActivation(application, sender, senderApp, annotations);
                        break;

                    case INTER_DEVICE_CONTROL:
                        _zenbeDexManager.intentControlMessageReceived(annotations);
                        break;

                    default:
                        GTLog.DBGPRINTF(12, TAG, "onSideChannelData() unknown command: "+command+"\n");
                }
            }
            else
            {
                GTLog.DBGPRINTF(12, TAG, "onSideChannelData() - incorrect version: "+version+"\n");
            }
        } catch (Throwable t) {

            GTLog.DBGPRINTF(12, TAG, "onSideChannelData() exception\n");
            for (StackTraceElement e: t.getStackTrace()) {
                GTLog.DBGPRINTF(12, TAG, e+"\n");
            }
        } finally {

            if(handled && _iccRequestQueue.isIccRequestQueueEmpty()) {
                // the request has been handled and the queue is empty
                GTLog.DBGPRINTF(14, TAG, "onSideChannelData() Updating state\n");

                if (command == MessageType.FRONT || zenbeDexEvent)
                    setIccManagerState(5);
                else
                    setIccManagerState(0);
            }
            else {
                if(handled) {
                    // process queued request
                    setIccManagerState(1);
                    // Queued intents are processed only when the queue is not locked and still has
                    // entries.
                    if(!_iccRequestQueue.isRequestQueueLocked() && !_iccRequestQueue.isIccRequestQueueEmpty())
                        _iccRequestQueue.processQueue();

                }
                else{
                    setIccManagerState(5);
                }
            }
        }
        GTLog.DBGPRINTF(16, TAG, "onSideChannelData() OUT"+"\n");
        return handled;
    }

}
