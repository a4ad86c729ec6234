/*
 * Shows one row inflated from whatever layout id it is given, visible by default and hidden
 * through setVisible, which refreshes the parent only on an actual change. Clicks go either to the
 * whole row or to the single child named by clickableViewId. They are reported with the holder to
 * the listener, which may be null. The row carries no data and is reported as not valid.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;

public class LayoutAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(LayoutAdapter.class);
    protected final LayoutInflater inflater;
    /**
     * Public, so assigning it directly skips the parent refresh that setVisible performs.
     */
    public boolean visible;
    protected final int layoutId;
    /**
     * Read only when a holder is created, so it must be set before rows are inflated; later
     * changes affect only new holders.
     */
    public int clickableViewId;
    final OnItemClickListener listener;

    public LayoutAdapter(Context context, int layoutId, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.listener = listener;
        visible = true;
    }

    public final void setVisible(boolean visible) {
        // Equal values return early, so repeated calls do not trigger a full parent refresh.
        if(this.visible != visible) {
            this.visible = visible;
            notifyGroupChanged();
        }
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // visible gives one row; hidden gives none.
        return visible ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayoutAdapterHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public final boolean isItemValid(int position) {
        return false;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public class LayoutAdapterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LayoutAdapterHolder(View itemView) {
            super(itemView);
            // Without a clickable view id the whole item handles clicks
            View clickable = clickableViewId != 0 ? itemView.findViewById(clickableViewId) : itemView;
            // If the id is not found in this layout, no click handler is attached and the row
            // cannot be clicked.
            if (clickable != null) {
                clickable.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are silently dropped.
            if (listener != null) {
                listener.onItemClick(this, v);
            }
        }
    }
}
