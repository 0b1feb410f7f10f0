/*
 * Session operations: bring a peer to front, send it a response bundle with a foreground
 * preference, and set the receive callbacks.
 */
package icc;

import android.os.Bundle;

public interface SessionCallbacks {
  void bringToFront(String application) throws IccException;
    
  void sendMessage(String application, Bundle response, IccController.ForegroundPreference foregroundPreference, String[] attachments, String requestId) throws IccException;
    
  void setListener(ReceiveCallbacks receiveCallbacks) throws GeneralIccException;
}
