/*
 * Immutable header row of the share menu holding a name and an address. It is always typed HEADER,
 * with equality, hashing and toString over both fields.
 */
package com.garrobex.intune.bridge.file_transfer;

import kotlin.jvm.internal.Intrinsics;

public final class ShareMenuHeader implements ShareMenuEntry {
  private final String name;
  private final String address;


  public ShareMenuHeader(String name, String address) {
    this.name = name;
    this.address = address;
  }

  public final String getAddress() {
    return address;
  }

  @Override
  public ShareMenuType getType() {
    return ShareMenuType.HEADER;
  }

  public final String getName() {
    return name;
  }

  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof ShareMenuHeader) {
        ShareMenuHeader other = (ShareMenuHeader) o;
        // Intrinsics.areEqual makes two null names, or two null addresses, count as equal.
        if (Intrinsics.areEqual(name, other.name) && Intrinsics.areEqual(address, other.address)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  public int hashCode() {
    // The name hash times 31 plus the address hash, with nulls as 0, so equal headers always get
    // equal hashes.
    int result = (name != null ? name.hashCode() : 0) * 31;
    return result + (address != null ? address.hashCode() : 0);
  }

  public String toString() {
    return "ShareMenuHeader(name=" + name + ", address=" + address + ")";
  }
}
