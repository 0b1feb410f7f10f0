/*
 * Array indexed by GdServiceAction ordinal. Only TRANSFER_FILE holds 1 and every other slot stays
 * 0, so a switch on it sees a single case.
 */
package com.garrobex.intune.bridge.file_transfer;

import com.garrobex.intune.bridge.utils.GdServiceAction;

// Maps service action constants to switch case indices.
public final class ServiceTypeSwitchMap {
  public static final int[] $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction =
      new int[GdServiceAction.values().length];

  static {
    $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction[GdServiceAction.TRANSFER_FILE.ordinal()] = 1;
  }
}
