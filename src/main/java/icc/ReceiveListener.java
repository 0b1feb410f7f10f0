/*
 * Listener form of the receive events: unlike ReceiveCallbacks, onReceiveMessage gets no service,
 * version or method, connection readiness is onReadyToConnect, and verifyEnterpriseUserNumber
 * checks a peer certificate.
 */
package icc;

import android.os.Bundle;

import app.device.compat.GrowableByteBuffer;

public interface ReceiveListener
{
    boolean verifyEnterpriseUserNumber(final byte[] certificate);
    
    boolean onReceiveAttachmentData(final byte[] data, final int count, final String path, final boolean done, final String requestId);
    
    void onReceivingAttachments(final String application, final int count, final String requestId);
    
    boolean onReadyToSendAttachmentData(final byte[] buffer, final IntHolder length, final String path, final IntHolder size, final boolean done, final String requestId);
    
    void onReceivingAttachmentFile(final String application, final String path, final long size, final String requestId);
    
    /**
     * Takes GrowableByteBuffer and IntHolder arguments, mutable holders through which values can
     * flow back to the caller.
     */
    boolean onReadyToConnect(final String application, final GrowableByteBuffer certificate, final GrowableByteBuffer key, final GrowableByteBuffer hash, final IntHolder enterpriseUserNumber);
    
    void onReceiveMessage(final String application, final Bundle payload, final String[] attachments, final String requestId);
    
    boolean onConnected(final String application, final byte[] peerCertificate, final byte[] expectedCertificate, final boolean enterpriseUserMatch);
    
    void onMessageSent(final String application, final String requestId, final String[] attachments);
    
    void onConnectionError(final String application, final int code, final String description, final String requestId);
}
