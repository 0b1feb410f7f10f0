/*
 * Keeps one process-wide manager that turns outgoing requests and replies into JSON, wraps each in
 * a DataSendTask and queues it on a background sending thread. Sends therefore run one after
 * another, off the caller's thread. Request ids come from a counter shared by all callers. One
 * pending request can be held until a connection is available, then either sent through
 * sendPending or failed through failPendingRequest. Each new task receives the listeners at the
 * moment it is built, so they must be set before queuing work they should hear about.
 */
package app.zenbedex.transport;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.solmetro.gt.ndkproxy.icc.IccJsonCommandProcessor;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.zenbedex.ZenbeDexConnection;
import app.zenbedex.MessengerHelpers;
import icc.ForegroundCallback;
import icc.IccException;
import icc.IccController;
import icc.MessageType;
import icc.ReceiveCallbacks;
import icc.ReceiveListener;
import icc.sidechannel.SideChannelSignallingImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenbeDexDataManager {
    private static final String TAG = "ZenbeDexDataControl";
    private SideChannelSignallingImpl sender;
    /**
     * Started in the constructor; its looper runs the queued tasks in the order they were queued.
     */
    private HandlerThread txThread = new HandlerThread("ZenbeDexDataTxThread",
            Process.THREAD_PRIORITY_BACKGROUND);
    private Messenger txMessenger;
    private HandlerThread rxThread;

    private ZenbeDexRequest pendingRequest;

    private static ZenbeDexDataManager instance;

    private ReceiveListener connectionListener;
    private ReceiveCallbacks dataListener;

    private int requestCounter;


    private ZenbeDexDataManager(SideChannelSignallingImpl sender) {
        // lets make sure we have ourselves a thread for sending data
        txThread.start();
        // Now assign a new message handler to pass the transmission aspect of ICC data/action/modules
        // to the thread we just started up
        Looper txLooper = txThread.getLooper();
        // Tasks reach the sending thread as Message objects through this Messenger, and
        // MessageHandler runs them.
        txMessenger = new Messenger(new MessageHandler(txLooper));

        rxThread = new HandlerThread("ZenbeDexDataRxThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        rxThread.start();
        Looper rxLooper = rxThread.getLooper();

        new Messenger(new MessageHandler(rxLooper));
        this.sender = sender;
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return the existing or newly created instance
     */
    public static ZenbeDexDataManager getInstance(SideChannelSignallingImpl sender) {
        // The sender passed on the first call is kept; later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            instance = new ZenbeDexDataManager(sender);
        }
        return instance;
    }

    private int nextRequestNumber() {
        // This is a pre-increment, so the first number handed out is 1, then 2, and so on.
        return ++requestCounter;
    }

    @SuppressLint("DefaultLocale")
    public String createRequestId(String appName, String devId) {

        // For example, appName "mail", devId "dev7" and a counter value of 3 give "mail_dev7_3".
        String requestID = String.format("%s_%s_%d", appName, devId, nextRequestNumber());
        GTLog.DBGPRINTF(16, TAG, "sendRequestTo requestID: " + requestID + "\n");
        return requestID;
    }

    public boolean hasPendingRequest() {
        return (pendingRequest != null);
    }

    public void failPendingRequest() {
        // The pending request is cleared only when a connection listener exists to be told;
        // otherwise it stays pending.
        if (pendingRequest != null && connectionListener != null) {
            connectionListener.onConnectionError(pendingRequest.destination, 500, "Failure Connecting to remote device", pendingRequest.requestId.getValue());
            pendingRequest = null;
        }
    }

    public void sendPending(ZenbeDexConnection targetConnection) {
        // The field is cleared before sending, so a held request is sent at most once even if
        // sendRequestTo throws, and the IccException is only printed. A pending request must be
        // set before this call, since its fields are read without a check.
        ZenbeDexRequest pendingReq = pendingRequest;
        pendingRequest = null;
        try {
            sendRequestTo(targetConnection, pendingReq.requestId.getValue(), pendingReq.destination, pendingReq.operation.getValue(),
                    pendingReq.parameterOne.getValue(), pendingReq.parameterTwo.getValue(), pendingReq.extras, pendingReq.files, pendingReq.sendMode);
        } catch (IccException e) {
            e.printStackTrace();
        }
    }

    // Also allow response messages to be sent as a different message type.
    public void replyTo(ZenbeDexConnection targetConnection, String deviceId, Bundle gdBundle, IccController.ForegroundPreference preference, String[] attachments, String requestId) throws IccException {

        GTLog.DBGPRINTF(16, TAG, "replyTo requestID: " + requestId + "\n");

        Object payload = null;
        String jsonString;
        if (gdBundle != null) {
            payload = gdBundle.get("GDBundlePayLoad");
        }

        try {
            // The payload is whatever the bundle holds under GDBundlePayLoad, or null when there
            // is no bundle. A JSON failure becomes an IccException with SERVICES_INVALID_PARAMS
            // before anything is queued.
            JSONObject st = IccJsonCommandProcessor.constructICCResponseJson(requestId, payload);
            jsonString = st.toString();
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "replyTo() caught JSON exception" + e.getMessage() + "\n");
            throw new IccException(IccException.ErrorCode.SERVICES_INVALID_PARAMS);
        }

        GTLog.DBGPRINTF(16, TAG, "replyTo jsonString: " + jsonString + "\n");

        // The false flag makes the task report through dataListener, the reply side. The
        // preference's ordinal becomes the task's request type.
        DataSendTask dataSendTask = new DataSendTask(deviceId,
                MessageType.INTER_DEVICE_DATA,
                requestId,
                jsonString,
                attachments,
                sender,
                connectionListener,
                dataListener,
                targetConnection,
                preference.ordinal(),
                false);

        MessengerHelpers.queueTask(txMessenger, dataSendTask);

    }

    /**
     * Builds the request JSON from the id, the operation, both parameters and the bundle payload,
     * then queues a task flagged true, so its results go to connectionListener. It returns the
     * given id once the task is queued, before anything is sent; send errors arrive later through
     * the listener.
     */
    public synchronized String sendRequestTo(ZenbeDexConnection targetConnection, String requestId, String deviceId,
                                              String operation, String pOne, String pTwo, Bundle bundle, String[] attachments, IccController.ForegroundPreference sendMode) throws IccException {

        Object payload = null;
        if (bundle != null) {
            payload = bundle.get("GDBundlePayLoad");
        }
        String jsonString;
        try {
            JSONObject st = IccJsonCommandProcessor.constructICCRequestJson(requestId, operation, pOne, pTwo, payload);
            jsonString = st.toString();
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendRequestTo() caught JSON exception" + e.getMessage() + "\n");
            throw new IccException(IccException.ErrorCode.SERVICES_INVALID_PARAMS);
        }

        GTLog.DBGPRINTF(16, TAG, "sendRequestTo jsonString: " + jsonString + "\n");
        DataSendTask dataSendTask = new DataSendTask(deviceId,
                MessageType.INTER_DEVICE_DATA,
                requestId,
                jsonString, attachments,
                sender,
                connectionListener,
                dataListener,
                targetConnection,
                sendMode.ordinal(),
                true
                );

        MessengerHelpers.queueTask(txMessenger, dataSendTask);
        return requestId;
    }

    static class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            GTLog.DBGPRINTF(16, TAG, " handleMessage: " + msg + "\n");
            // Messages whose obj is not a Runnable are logged and otherwise ignored.
            if (msg.obj != null && msg.obj instanceof Runnable) {
                ((Runnable) msg.obj).run();
            }
        }
    }

    public void setPendingRequest(ZenbeDexRequest request) {
        pendingRequest = request;
    }

    public void setConnectionListener(ReceiveListener listener) {
        connectionListener = listener;
    }

    public void setDataListener(ReceiveCallbacks listener) {
        dataListener = listener;
    }

    public void setMessageReceiver(ForegroundCallback receiver) {
    }
}
