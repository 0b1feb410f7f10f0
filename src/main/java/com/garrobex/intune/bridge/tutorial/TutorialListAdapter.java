package com.garrobex.intune.bridge.tutorial;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.ViewIds;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Provide views to RecyclerView with data from tutorialTypes.
 *
 * @param tutorials list of tutorial type descriptions, used to populate recycler view
 * @param onItemClick callback to execute when tutorial entry is clicked
 */
public final class TutorialListAdapter extends RecyclerView.Adapter<TutorialListAdapter.TutorialViewHolder> {

    private final List<TutorialTypeItem> tutorials;
    private final Function1<Integer, Unit> onItemClick;

    public TutorialListAdapter(List<TutorialTypeItem> tutorials, Function1<? super Integer, Unit> onItemClick) {
        super();
        this.tutorials = tutorials;
        // The unchecked cast only narrows the argument type, and the function is only ever called
        // with an Integer here.
        this.onItemClick = (Function1<Integer, Unit>) onItemClick;
    }

    /**
     * onCreateViewHolder(...) is invoked by the layout manager. It conveniently inflates the layout
     * from XML for you. If you have many view types (different XML layouts), this function is
     * where you decide which one to use.
     *
     */
    @Override
    public TutorialListAdapter.TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.tutorial_list_item_view, parent, false);
        // Every holder gets the same click callback; the holder supplies which entry was clicked.
        return new TutorialViewHolder(v, this.onItemClick);
    }

    /**
     * Holds the logo and title views of one tutorial list entry and
     * reports clicks on it with the entry's position.
     */
    public static final class TutorialViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logo;
        private final TextView title;

        public ImageView getLogo() {
            return this.logo;
        }

        public TextView getTitle() {
            return this.title;
        }

        public TutorialViewHolder(View itemView, final Function1<? super Integer, Unit> action) {
            super(itemView);

            // These ids must exist in tutorial_list_item_view, or the getters return null.
            this.logo = (ImageView) itemView.findViewById(ViewIds.logo);
            this.title = (TextView) itemView.findViewById(ViewIds.title);

            itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The value passed is read when the click happens, not when the holder is
                    // built.
                    action.invoke(TutorialViewHolder.this.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Bind a tutorial entry to a view holder.
     */
    @Override
    public void onBindViewHolder(TutorialViewHolder holder, final int position) {
        // position must be within the tutorials list. Logo and title are resource ids.
        holder.getLogo().setImageResource(tutorials.get(position).getLogoId());
        holder.getTitle().setText(tutorials.get(position).getTitleId());
    }

    @Override
    public int getItemCount() {
        // The item count follows the list given at construction.
        return tutorials.size();
    }
}
