/*
 * RecyclerView holder for a share menu row that looks up its icon and title views once, at
 * construction, so binding reuses them. If the row layout lacks either id, that getter returns
 * null.
 */
package com.garrobex.intune.bridge.file_transfer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.intune.bridge.ViewIds;

public final class ShareMenuViewHolder extends RecyclerView.ViewHolder {
  private final ImageView iconView;
  public final ImageView getIconView() {
    return iconView;
  }

  private final TextView titleView;
  public final TextView getTitleView() {
    return titleView;
  }

  public ShareMenuViewHolder(View view) {
    super(view);
    this.iconView = (ImageView) view.findViewById(ViewIds.icon);
    this.titleView = (TextView) view.findViewById(ViewIds.title);
  }
}
