/*
 * Base for the share groups: each adapter keeps one Glide RequestManager, LayoutInflater and
 * OnItemClickListener, and every subclass row is inflated from share_item with an icon and a text1
 * title. Subclasses supply getItemCount, onBindViewHolder and the group tag, and each holder
 * routes its clicks through the debounced handler.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ShareBaseAdapter extends GroupAdapter {
    private final OnItemClickListener listener;
    /**
     * Created with Glide.with on the given context, so Glide ties its requests to that context's
     * lifecycle.
     */
    protected final RequestManager glide;
    protected Context context;
    private LayoutInflater inflater;

    ShareBaseAdapter(Context context, OnItemClickListener listener) {
        this.glide = Glide.with(context);

        this.context = context;
        this.inflater = LayoutInflater
                .from(this.context);

        this.listener = listener;
    }

    @Override
    public final boolean isItemValid(int position) {
        // Every position counts as valid in all share groups.
        return true;
    }

    @Override
    public final char getItemSection(int position) {
        // All rows report section 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(
                R.layout.share_item, parent, false);
        return new ShareBaseAdapter.ShareItemViewHolder(view, listener);
    }

    static class ShareItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;
        /**
         * Static, so one timestamp is shared by every share row in the process; volatile makes a
         * write from one thread visible to the others.
         */
        static volatile long lastClickTime = 0;

        public ShareItemViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            this.icon = itemView.findViewById(android.R.id.icon);
            this.title = itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(new ShareBaseAdapter$ShareItemViewHolder$1(this, listener));

        }

    }
}
