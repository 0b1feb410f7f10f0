/*
 * Binds a list of share targets to grid cells, showing each target's icon and label loaded through
 * its ResolveInfo and the package manager. Clicks are not handled per item: one shared listener is
 * attached to every cell's root view. Each cell's tag holds its view holder, so that listener can
 * recover the tapped position.
 */
package com.garrobex.intune.bridge.app_selection;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.share.ShareTarget;

import java.util.List;

/**
 * Adapter for application selection list.
 */
class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    List<ShareTarget> apps;
    private Context context;
    private View.OnClickListener clickListener;

    public AppListAdapter(List<ShareTarget> apps, Context context) {
        this.apps = apps;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data has arrived.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        ResolveInfo info = apps.get(position).getResolveInfo();
        holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
        holder.label.setText(info.loadLabel(context.getPackageManager()));
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .application_list_item, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged before the grid redraws
     * with the new list.
     */
    public void setApps(List<ShareTarget> apps) {
        this.apps = apps;
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * View holder for the list of applications.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView label;

        public AppViewHolder(View itemView) {
            super(itemView);
            // The listener is read when the holder is built, so setOnItemClickListener must run
            // before the RecyclerView creates its first holders; any holder made earlier keeps the
            // old, possibly null, listener.
            itemView.setTag(this);
            icon = itemView.findViewById(R.id.application_icon);
            label = itemView.findViewById(R.id.application_name);
            itemView.setOnClickListener(clickListener);
        }
    }
}
