/*
 * Interface for incoming ICC events: connection requests and results, messages with service,
 * version and method, attachment transfer steps, sent confirmations and errors.
 */
package icc;

import android.os.Bundle;

import app.device.compat.GrowableByteBuffer;

/**
 * Callbacks for incoming ICC connections, messages and attachments.
 */
public interface ReceiveCallbacks {

  /**
   * Attachment data arrives in calls with a done flag and the requestId of the message it belongs
   * to.
   */
  boolean onReceiveAttachmentData(byte[] data, int byteCount,  String path,boolean done,String requestId);
  
  void onReceivingAttachments(String application,int count,String requestId);
  
  void onReceivingAttachmentFile(String application,String path, long size,String requestId);
  
  /**
   * Outgoing attachment data uses IntHolder arguments, mutable boxes through which the implementor
   * can report length and size back.
   */
  boolean onReadyToSendAttachmentData(byte[] buffer, IntHolder length, String path,IntHolder size,boolean done,String requestId);
  
  boolean onReceivedConnectionRequest(String application, GrowableByteBuffer certificate,
      GrowableByteBuffer key, GrowableByteBuffer hash,IntHolder enterpriseUserNumber);
  
  void onReceiveMessage(String application, String service, String version, String method, Bundle payload,
      String[] attachments, String requestId);
  
  boolean onConnected(String application, byte[] peerCertificate,
      byte[] expectedCertificate, boolean enterpriseUserMatch);
  
  void onMessageSent(String application,String requestId,String[] attachments);
  
  void onConnectionError(String application, int code, String description,String requestId);
  
}
