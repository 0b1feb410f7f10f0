/*
 * Callback that FileTransferSender runs after send confirmation, once its secure files are
 * deleted.
 */
package com.garrobex.intune.bridge.file_transfer;

public interface MessageSentListener {

  void onSent();

}
