/*
 * Two share menu row kinds, with a mapping from integer view types: 0 gives HEADER, and any other
 * value, negatives included, gives ITEM.
 */
package com.garrobex.intune.bridge.file_transfer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ShareMenuType {

  HEADER,
  ITEM;

  public static final ShareMenuTypeCompanion companion = new ShareMenuTypeCompanion(null);

  /**
   * Delegates to the stateless companion, so fromViewType(1) and fromViewType(7) both return ITEM.
   */
  public static ShareMenuType fromViewType(int n) {
    return companion.fromInt(n);
  }

  public static final class ShareMenuTypeCompanion {
    public ShareMenuType fromInt(int n) {
      return n == 0 ? ShareMenuType.HEADER : ShareMenuType.ITEM;
    }

    private ShareMenuTypeCompanion() {
    }

    public ShareMenuTypeCompanion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
