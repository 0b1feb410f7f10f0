package icc;

import android.os.Bundle;

import app.device.compat.GrowableByteBuffer;

/**
 * Close to ReceiveCallbacks but not the same. onReadyToConnect stands in for
 * onReceivedConnectionRequest, onReceiveMessage takes four arguments instead of seven, and
 * verifyEnterpriseUserNumber is added.
 */
public interface ReceiveListener
{
    boolean verifyEnterpriseUserNumber(final byte[] p0);
    
    boolean onReceiveAttachmentData(final byte[] p0, final int p1, final String p2, final boolean p3, final String p4);
    
    void onReceivingAttachments(final String p0, final int p1, final String p2);
    
    boolean onReadyToSendAttachmentData(final byte[] p0, final IntHolder p1, final String p2, final IntHolder p3, final boolean p4, final String p5);
    
    void onReceivingAttachmentFile(final String p0, final String p1, final long p2, final String p3);
    
    boolean onReadyToConnect(final String p0, final GrowableByteBuffer p1, final GrowableByteBuffer p2, final GrowableByteBuffer p3, final IntHolder p4);
    
    void onReceiveMessage(final String p0, final Bundle p1, final String[] p2, final String p3);
    
    boolean onConnected(final String p0, final byte[] p1, final byte[] p2, final boolean p3);
    
    void onMessageSent(final String p0, final String p1, final String[] p2);
    
    void onConnectionError(final String p0, final int p1, final String p2, final String p3);
}
