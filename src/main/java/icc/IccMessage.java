/*
 * Read-only view of a received ICC request plus the sender's PendingIntent, which may be null.
 * Each getter returns one field of RequestParams, in the meaning parseReceivedIntent gave it.
 */
package icc;

import android.app.PendingIntent;

import java.util.Map;

public class IccMessage {

    private RequestParams request;
    private PendingIntent pendingIntent;

    public IccMessage(final RequestParams request, final PendingIntent pendingIntent) {
        this.request = request;
        this.pendingIntent = pendingIntent;
    }

    public Map<String, Object> getAnnotations() {
        return request.extras;
    }

    /**
     * @return id of target application
     */
    public String getTargetAppId() {
        return request.destination;
    }

    public MessageType getCommandType() {
        return request.messageType;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * The sender activity sits in payload and the sender package in action, not in fields named
     * for them.
     */
    public String getSenderActivity() {
        return request.payload;
    }

    public String getSenderPackage() {
        return request.action;
    }

    public String getScheme() {
        return request.token;
    }

    public ProtocolVersion getVersion() {
        return request.protocolVersion;
    }

}
