package icc;

import android.os.Bundle;

/**
 * Session operations for sending control data and messages and for setting the receiver of
 * incoming traffic.
 */
public interface SessionCallbacks {
  void bringToFront(String data) throws IccException;
    
  void sendMessage(String transactionId, Bundle clearTextPayload, IccController.ForegroundPreference foregroundPreference, String[] certfileList, String targetActivity) throws IccException;
    
  void setListener(ReceiveCallbacks receiveCallbacks) throws GeneralIccException;
}
