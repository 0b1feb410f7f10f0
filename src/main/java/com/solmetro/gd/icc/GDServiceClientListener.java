/*
 * Callbacks that BBDICCConsumer relays from the transport; params is the unwrapped payload, a
 * GDServiceException for an error reply, or null.
 */
package com.solmetro.gd.icc;

/**
 * Receives the replies to the requests this app sent, and the notices of sent requests.
 */
public interface GDServiceClientListener {

    void onMessageSent(String application, String requestId, String[] attachments);

    void onReceiveMessage(String application, Object params, String[] attachments, String requestId);

    void onReceivingAttachmentFile(String application, String path, long size, String requestId);

    void onReceivingAttachments(String application, int count, String requestId);
}
