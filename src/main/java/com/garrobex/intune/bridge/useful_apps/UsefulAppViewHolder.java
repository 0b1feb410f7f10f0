/*
 * Caches the icon, title and subtitle views of one list row, so UsefulAppsAdapter can fill them on
 * each bind without repeating the view lookups. It also carries the bound item for the row's click
 * handler.
 */
package com.garrobex.intune.bridge.useful_apps;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.intune.bridge.ViewIds;

/**
 * ViewHolder for quick display of UsefulAppItem.
 */
@SuppressWarnings({"WeakerAccess", "PublicField"})
public final class UsefulAppViewHolder extends RecyclerView.ViewHolder {
    // Set by the adapter on every bind and read when the row is tapped, so it names the app the
    // recycled row currently shows.
    public UsefulAppItem item;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;

    public UsefulAppViewHolder(final View view) {
        super(view);
        icon = (ImageView) view.findViewById(ViewIds.icon);
        title = (TextView) view.findViewById(ViewIds.title);
        subtitle = (TextView) view.findViewById(ViewIds.subtitle);
    }

    public final ImageView getIcon() {
        return icon;
    }

    public final TextView getTitle() {
        return title;
    }

    public final TextView getSubtitle() {
        return subtitle;
    }
}
