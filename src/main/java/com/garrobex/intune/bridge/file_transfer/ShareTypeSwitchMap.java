/*
 * Three lookup arrays indexed by enum ordinal, filled once in the static initializer. Both
 * ShareMenuType arrays mark only HEADER with 1, and the GdServiceAction array gives SEND_EMAIL 1,
 * SAVE_FILES 2 and TRANSFER_FILE 3. Any slot left unassigned stays 0, so a switch on it falls to
 * its default.
 */
package com.garrobex.intune.bridge.file_transfer;

import com.garrobex.intune.bridge.utils.GdServiceAction;

// Maps share menu types and service actions to switch case indices.
public final class ShareTypeSwitchMap {
  public static final int[] $SwitchMap$com$blackberry$intune$bridge$file_transfer$ShareMenuType =
      new int[ShareMenuType.values().length];
  public static final int[] $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction;
  public static final int[] $SwitchMap$com$blackberry$intune$bridge$file_transfer$ShareMenuType$;

  static {
    // One HEADER reference fills both type arrays, which end with identical contents.
    ShareMenuType header = ShareMenuType.HEADER;
    $SwitchMap$com$blackberry$intune$bridge$file_transfer$ShareMenuType[header.ordinal()] = 1;
    // Created here rather than at its declaration, so this final field is assigned exactly once,
    // inside this block.
    $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction = new int[GdServiceAction.values().length];
    $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction[GdServiceAction.SEND_EMAIL.ordinal()] = 1;
    $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction[GdServiceAction.SAVE_FILES.ordinal()] = 2;
    $SwitchMap$com$blackberry$intune$bridge$utils$GdServiceAction[GdServiceAction.TRANSFER_FILE.ordinal()] = 3;
    $SwitchMap$com$blackberry$intune$bridge$file_transfer$ShareMenuType$ = new int[ShareMenuType.values().length];
    $SwitchMap$com$blackberry$intune$bridge$file_transfer$ShareMenuType$[header.ordinal()] = 1;
  }

}
