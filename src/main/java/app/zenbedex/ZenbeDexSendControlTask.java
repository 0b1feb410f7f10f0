/*
 * Sends one control or policy bundle to a destination over the side channel and reports the send
 * result to a callback. Before sending, run() may rewrite fields of the caller's Bundle in place.
 * Control message type 401 gets the container signature as its payload. A policy message gets its
 * body encrypted and Base64 encoded, and the destination added.
 */
package app.zenbedex;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.MessageType;
import icc.sidechannel.SideChannelSignallingImpl;

/**
 * Runnable that sends an API message over the Inter Device control channel
 */
public final class ZenbeDexSendControlTask implements Runnable {
    private static final String TAG = ZenbeDexSendControlTask.class.getSimpleName();
    private String destination;
    private Bundle extras;
    private MessageType command;
    private SentResultListener callback;
    private SideChannelSignallingImpl sender;
    private ZenbeDexConnection listener;

    public ZenbeDexSendControlTask(String destination, MessageType command, Bundle extras,
                                      SideChannelSignallingImpl sender, ZenbeDexConnection listener,
                                      SentResultListener callback) {

        GTLog.DBGPRINTF(16, TAG, "ZenbeDexSendControlTask() \n");
        this.destination = destination;
        this.command = command;
        this.extras = extras;
        this.sender = sender;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, "ZenbeDexSendControlTask run () command = " + command + "\n");

        if (command == MessageType.INTER_DEVICE_CONTROL) {
            // The signature is added only when a connection object is present; otherwise the
            // bundle is sent as given.
            if ((listener != null) && (extras.getInt("interd_Control_Message_Type") == 401)) {
                String containerSig = listener.getContainerSignature();
                extras.putString("interd_Control_Message_Payload", containerSig);
            }
        } else if (command == MessageType.INTER_DEVICE_POLICY) {
            if (listener != null) {
                String policy = extras.getString("interd_policy_body");
                byte[] encrypted = listener.encryptDataToSend(policy.getBytes());
                // If encryption returns null, the task ends quietly: nothing is sent and the
                // callback is not called.
                if (encrypted == null) {
                    return;
                }
                // The plaintext policy under interd_policy_body is overwritten with the Base64
                // ciphertext, so after this step the same key holds the encrypted form.
                String policyEncrypt = Base64.encodeToString(encrypted, Base64.DEFAULT);
                extras.putString("interd_policy_body", policyEncrypt);
                extras.putString("interd_destination_addr", destination);
            }
        }

        int result = sender.sendBundle(destination, command, extras);
        GTLog.DBGPRINTF(16, TAG, "ZenbeDexSendControlTask run () result = " + result + "\n");
        // This runs for every bundle actually sent, whatever the result, and has no null check, so
        // a callback must be supplied.
        callback.onMessageSent(command, result);
    }
}
