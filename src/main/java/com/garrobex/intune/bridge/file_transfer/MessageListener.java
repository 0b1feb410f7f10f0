package com.garrobex.intune.bridge.file_transfer;

/**
 * Receives messages forwarded by FileTransferSender, always on a background thread.
 */
public interface MessageListener {
  /**
   * @param uri       used to identify peer application that sent
   * @param params    userinfo sent back from peer
   * @param uris      attachment paths
   * @param requestId to identify proper context
   */
  public void onReceiveMessage(String uri, Object params, String[] uris, String requestId);
}
