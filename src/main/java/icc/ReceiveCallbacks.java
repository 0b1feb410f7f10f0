package icc;

import android.os.Bundle;

import app.device.compat.GrowableByteBuffer;

/**
 * Callbacks for incoming ICC connections, messages and attachments.
 */
public interface ReceiveCallbacks {

  /**
   * done marks the last call for an attachment, and byteCount gives how much of the array is used.
   */
  boolean onReceiveAttachmentData(byte[] pUploadBinaryPart, int byteCount,  String uuid,boolean done,String filename);
  
  void onReceivingAttachments(String UUID,int totalFiles,String fileName);
  
  void onReceivingAttachmentFile(String UUID,String filename, long fileSize,String dataType);
  
  /**
   * The IntHolder arguments are mutable, so the implementer can pass counts back through them.
   */
  boolean onReadyToSendAttachmentData(byte[] payload, IntHolder intHolder, String UUID,IntHolder totalFiles,boolean isDone,String hash);
  
  /**
   * The buffers and the holder are mutable arguments the implementer can fill before returning.
   */
  boolean onReceivedConnectionRequest(String UUID, GrowableByteBuffer sessionKey,
      GrowableByteBuffer privateKey, GrowableByteBuffer hash,IntHolder totalFiles);
  
  void onReceiveMessage(String uuid, String sender, String service, String version, Bundle payload,
      String[] fileList, String txId);
  
  boolean onConnected(String uuid, byte[] privateKey,
      byte[] hash, boolean isAuthenticated);
  
  void onMessageSent(String uuidToSend,String messageUuid,String[] addlResponseInfo);
  
  void onConnectionError(String uuid, int errorCode, String uuidToSend,String description);
  
}
