/*
 * Provides a single-row header group for a grouped RecyclerView. The row inflates the
 * pro-composition header layout, fixes one of its text lines, and wires its button to the
 * adapter's OnItemClickListener. When bound, it spans every column of a staggered grid, and the
 * visible flag shows or hides its "more" view. setVisible calls notifyGroupChanged only on a real
 * change, so the next bind applies the new flag.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;
import android.widget.TextView;

public class ProCompositionHeaderAdapter extends GroupAdapter {
    public static final String logTag = Utils.getLogTag(ProCompositionHeaderAdapter.class);

    protected final Context context;
    protected OnItemClickListener clickListener;
    private final LayoutInflater inflater;
    /**
     * Starts true, so the "more" view is shown until setVisible(false) is called.
     */
    private boolean visible = true;

    public ProCompositionHeaderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public final void setVisible(boolean visible) {
        // Repeating the current value skips notifyGroupChanged, so no rebind is requested.
        if (this.visible != visible) {
            this.visible = visible;
            notifyGroupChanged();
        }
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final String getGroupTag() {
        return ProCompositionHeaderAdapter.logTag;
    }

    @Override
    public final Object getItem(int position) {
        // The header has no backing data object, so every position maps to null.
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View header = this.inflater.inflate(R.layout.pro_composition_header, parent, false);
        return new ProCompositionHeaderAdapter.ItemHolder(this, header);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProCompositionHeaderAdapter.ItemHolder itemHolder = (ProCompositionHeaderAdapter.ItemHolder) holder;
        // Only staggered grid params can take a full span. Under other layout managers the params
        // are left alone, and the header stays one normal row.
        if (itemHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) itemHolder.itemView.getLayoutParams()).setFullSpan(true);
        }
        // The flag affects only the "more" view. The header row itself is still counted and drawn,
        // because getItemCount does not look at visible.
        itemHolder.moreView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at one whatever visible is. Hiding therefore never removes the row,
        // and the grid's item positions stay the same.
        return 1;
    }

    @Override
    public final boolean isItemValid(int position) {
        // The header is reported as not valid for every position, in line with getItem returning
        // null for it.
        return false;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        final ProCompositionHeaderAdapter adapter;
        final View moreView;

        public ItemHolder(ProCompositionHeaderAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;

            moreView = itemView.findViewById(R.id.more);
            // The click listener is attached once per holder at creation, not on every bind. It
            // reads the adapter's current listener when a click happens.
            itemView.findViewById(android.R.id.button1)
                    .setOnClickListener(new ProCompositionHeaderAdapter$ItemHolder$1(this, adapter));
            ((TextView)itemView.findViewById(R.id.text_line3)).setText(R.string.banner3_item4);
        }
    }
}
