/*
 * Immutable share menu row that pairs a GdServiceAction with the BBDServiceProvider offering it,
 * and always reports ITEM type. Equality, hashing and toString cover both fields, so two rows for
 * the same action and provider compare equal.
 */
package com.garrobex.intune.bridge.file_transfer;

import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceProvider;

import com.garrobex.intune.bridge.utils.GdServiceAction;

import kotlin.jvm.internal.Intrinsics;

public final class ShareMenuItem implements ShareMenuEntry {
  private final GdServiceAction serviceType;
  private final BBDServiceProvider provider;

  @Override
  public ShareMenuType getType() {
    return ShareMenuType.ITEM;
  }

  public ShareMenuItem(GdServiceAction serviceType, BBDServiceProvider provider) {
    this.serviceType = serviceType;
    this.provider = provider;
  }

  public final BBDServiceProvider getProvider() {
    return provider;
  }

  public final GdServiceAction getServiceType() {
    return serviceType;
  }

  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof ShareMenuItem) {
        ShareMenuItem other = (ShareMenuItem) o;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so provider
        // matching relies on BBDServiceProvider's own equals.
        if (Intrinsics.areEqual(serviceType, other.serviceType) && Intrinsics.areEqual(provider, other.provider)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  public int hashCode() {
    // Uses the same 31-based mix as ShareMenuHeader, with null fields counting as 0.
    int result = (serviceType != null ? serviceType.hashCode() : 0) * 31;
    return result + (provider != null ? provider.hashCode() : 0);
  }

  public String toString() {
    return
        "ShareMenuItem(serviceType="
          + serviceType
          + ", provider="
          + provider
          + ")";
  }
}
