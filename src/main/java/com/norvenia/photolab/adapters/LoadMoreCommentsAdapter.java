/*
 * Supplies a single "load more" row to a grouped list, present only while loading is true, so
 * toggling setLoading adds or removes it through the group notification. The row carries no data:
 * getItem yields null and isItemValid is false. Tapping its text view forwards the holder and view
 * to the listener given at construction.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;

public class LoadMoreCommentsAdapter extends GroupAdapter {

    public static final String tag = Utils.getTag(LoadMoreCommentsAdapter.class);

    private boolean loading;

    protected final Context context;
    private final LayoutInflater inflater;
    OnItemClickListener itemClickListener;

    public LoadMoreCommentsAdapter(Context context, OnItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.loading = false;
    }

    public final void setLoading(boolean loading) {
        // Only a real change notifies the group, so repeated calls with the same value cause no
        // redraw; turning loading on takes getItemCount from 0 to 1.
        if(this.loading != loading) {
            this.loading = loading;
            notifyGroupChanged();
        }
    }

    @Override
    public final Object getItem(int position) {
        // No backing item exists for the load-more row.
        return null;
    }

    @Override
    public final boolean isItemValid(int index) {
        // The load-more row is never a valid item, so this always returns false.
        return false;
    }

    @Override
    public final String getGroupTag() {
        return tag;
    }

    @Override
    public int getItemCount() {
        // The row exists only while loading; otherwise the group is empty.
        return loading ? 1 : 0;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = inflater.inflate(R.layout.comments_load_more_item, parent, false);
        return new ItemHolder(this, v);
    }

    /**
     * Nothing to bind: the row's content comes entirely from the inflated layout.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        final LoadMoreCommentsAdapter adapter;

        public ItemHolder(LoadMoreCommentsAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            // The layout must contain a TextView with id android.R.id.text1; the listener sits on
            // it, not on the whole row.
            TextView loadMore = itemView.findViewById(android.R.id.text1);
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be null or replaced after
                    // construction.
                    if (adapter.itemClickListener != null) {
                        adapter.itemClickListener.onItemClick(ItemHolder.this, v);
                    }
                }
            });
        }
    }

}
