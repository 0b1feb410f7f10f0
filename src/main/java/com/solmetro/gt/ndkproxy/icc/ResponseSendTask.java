/*
 * Sends one response message to a target app over the side channel and reports the result. run may
 * rewrite the target for v2.1 activation responses, builds a parameter map stamped with the
 * current time, then takes the connection id either from the pending session of the package
 * (consuming it) or from the live connection for the app. After sending it passes the integer
 * result to the listener and sets the manager state to 0. If neither a session nor a connection is
 * found, it returns without sending, notifying or changing state.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import icc.MessageType;
import icc.ProtocolVersion;
import icc.TargetResultListener;
import icc.sidechannel.SideChannelSignallingImpl;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ResponseSendTask implements Runnable {
    private static final String TAG = "ResponseSendTask";

    private IccTarget appInfo;
    private MessageType command;
    private Map<String, Object> params;
    private SideChannelSignallingImpl sideChannel;
    private TargetResultListener sideChannelDataSentListener;

    public ResponseSendTask(
            IccTarget appInfo,
            MessageType command,
            Map<String, Object> params,
            SideChannelSignallingImpl sideChannel,
            TargetResultListener sideChannelDataSentListener) {
        this.appInfo = appInfo;
        this.params = params;
        this.sideChannel = sideChannel;
        this.command = command;
        this.sideChannelDataSentListener = sideChannelDataSentListener;
    }

    @Override
    public void run() {
        // An activation response to a v2.1 app is rebuilt as a compatibility-mode target naming
        // IccActivity, keeping the original package and requested name.
        if ((command == MessageType.ACT_RESP) && (ProtocolVersion.V2_1 == appInfo.getProtocolVersion())) {
            GTLog.DBGPRINTF(16, "ResponseSendTask", "ACT_RESP to a ICC v2.1 app, so force compatibility mode\n");
            appInfo = new IccTarget(true, appInfo.getPackageName(), IccActivity.class.getName(), null, null, appInfo.getRequestedName());
        }
        String appName = appInfo.getFullName();
        String connectionId = "";
        ProtocolVersion version = null;
        // The timestamp is put before params, so a timestampKey supplied by the caller overrides
        // it.
        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("timestampKey", Long.valueOf(System.currentTimeMillis()));
        if (params != null) {
            map.putAll(params);
        }
        Set<MessageType> sessionResponseTypes = EnumSet.of(
                MessageType.ACT_RESP,
                MessageType.CSR_RESP,
                MessageType.REAUTH_RESP);
        // The three session response types take the connection id and version from the session
        // opened for the package and then remove it, so a second such response for the same
        // package finds no session and returns early.
        if (sessionResponseTypes.contains(command)) {
            GTLog.DBGPRINTF(16, "ResponseSendTask", "run() ACT_RESP\n");
            IccSession sess = IccSessionRegistrar.getInstance().find(appInfo.getPackageName());
            if (null == sess) {
                GTLog.DBGPRINTF(
                        16,
                        "ResponseSendTask",
                        "run() No session found for app="
                                + appName + ", package=" + appInfo.getPackageName() + "\n");
                return;
            }
            connectionId = sess.getServiceBundleId();
            version = sess.getServiceVersion();
            IccSessionRegistrar.getInstance().remove(appInfo.getPackageName());
        }
        // Every other command uses the open connection of the package; version is still null on
        // this path, so it becomes V1 below.
        if (sessionResponseTypes.contains(command) == false) {
            IccConnection conn = IccManager.connectionForApp(appInfo.getPackageName());
            if (null == conn) {
                GTLog.DBGPRINTF(16, "ResponseSendTask", "run() No connection found for app=" + appName + ", package=" + appInfo.getPackageName() + "\n");
                return;
            }
            connectionId = conn.getServiceBundleId();
        }
        // Fall back to V1 unless the target names a service and a session version is known
        if (appInfo.getServiceName() == null || version == null) {
            version = ProtocolVersion.V1;
        }

        // Every response goes over the same fixed side channel name; the int result is handed to
        // the listener unchanged.
        int iccResponseResult = sideChannel.sendSideChannelData(
                connectionId,
                appInfo,
                "sc2",
                version,
                command,
                map);
        sideChannelDataSentListener.onTargetResult(appInfo, iccResponseResult);
        // Reached only after a send, so the early returns above leave the manager state as it was.
        IccManager.getInstance().setIccManagerState(0);
    }
}
