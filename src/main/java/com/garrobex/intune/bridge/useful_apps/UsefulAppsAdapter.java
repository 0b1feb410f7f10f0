/*
 * Binds a list of UsefulAppItem to recycled rows. onCreateViewHolder inflates a row into a
 * UsefulAppViewHolder. onBindViewHolder fills its icon, label and installed-or-not subtitle and
 * forwards row clicks to the listener. The list is kept by reference, so its size and contents at
 * bind time decide what is shown.
 */
package com.garrobex.intune.bridge.useful_apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.intune.bridge.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link UsefulAppItem} and makes a call to the
 * specified {@link UsefulAppsFragment.Listener}.
 */
public class UsefulAppsAdapter extends RecyclerView.Adapter<UsefulAppViewHolder> {

    private final List<UsefulAppItem> items;
    private final UsefulAppsFragment.Listener listener;
    private final Context context;

    /**
     * context is only used to resolve the subtitle string. listener may be null, in which case
     * rows ignore clicks.
     */
    public UsefulAppsAdapter(List<UsefulAppItem> items,
                             UsefulAppsFragment.Listener listener,
                             Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final UsefulAppViewHolder holder, int position) {
        // Stores the item on the holder first, so the click listener created below reads whichever
        // item the row shows when tapped, not a captured position.
        holder.item = items.get(position);
        holder.getIcon().setImageResource(items.get(position).app.getIconRes());
        holder.getTitle().setText(items.get(position).app.getLabelRes());

        // get string from android resources
        final int instructionId = items.get(position).installed ?
                R.string.installed : R.string.not_installed;
        // An item with installed false gets the not_installed text and one with true gets the
        // installed text, resolved through the stored context.
        final String installInstruction =
                context.getResources().getString(instructionId);

        holder.getSubtitle().setText(installInstruction);

        // A fresh listener is set on every bind and replaces the one left on the recycled row
        // view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onUsefulAppSelected(holder.item);
                }
            }
        });
    }

    @Override
    public UsefulAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's parameters are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new UsefulAppViewHolder(view);
    }
}
