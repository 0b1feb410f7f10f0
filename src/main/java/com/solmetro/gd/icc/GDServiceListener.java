/*
 * Callbacks that BBDICCProvider relays from the transport. onReceiveMessage gets the request's
 * service id, version and method, with params unwrapped to the sent object, a GDServiceException
 * for an error bundle, or null.
 */
package com.solmetro.gd.icc;

/**
 * Receives the service requests other apps send to this app, and the notices of sent replies.
 */
public interface GDServiceListener {

    void onMessageSent(String application, String requestId, String[] attachments);

    void onReceiveMessage(String application, String service, String version, String method,
                          Object params, String[] attachments, String requestId);

    void onReceivingAttachmentFile(String application, String path, long size, String requestId);

    void onReceivingAttachments(String application, int count, String requestId);
}
