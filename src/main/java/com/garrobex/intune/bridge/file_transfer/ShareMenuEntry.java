/*
 * Share menu row that reports whether it is a header or an item.
 */
package com.garrobex.intune.bridge.file_transfer;

public interface ShareMenuEntry {
  public ShareMenuType getType();
}
