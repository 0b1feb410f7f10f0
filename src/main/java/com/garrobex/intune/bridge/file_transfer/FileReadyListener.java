package com.garrobex.intune.bridge.file_transfer;

/**
 * Notified when a received file has been copied to local storage.
 */
public interface FileReadyListener {
  /**
   * Called on a background thread, after the copy has finished.
   */
  void onFileReady();
}
