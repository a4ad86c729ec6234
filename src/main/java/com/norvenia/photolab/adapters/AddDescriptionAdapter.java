/*
 * Supplies a single optional row holding a button, as one group inside a larger grouped list. The
 * row is counted only while enabled is true, which starts out false; setEnabled changes it and
 * refreshes the list. A click on the button goes through the holder to the listener given at
 * construction, which receives the holder and the clicked view. Binding does nothing, and the item
 * queries report no valid item, no data and section 0.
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

public class AddDescriptionAdapter extends GroupAdapter {
    public static final String TAG = Utils.getTag(AddDescriptionAdapter.class);

    /**
     * Drives getItemCount: true gives one row and false gives none. Change it through setEnabled
     * so that the list is refreshed.
     */
    public boolean enabled;

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    protected final Context context;
    private final LayoutInflater inflater;

    OnItemClickListener onItemClickListener;

    public AddDescriptionAdapter(Context context, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        enabled = false;
    }

    @Override
    public int getItemCount() {
        return enabled? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        final AddDescriptionAdapter adapter;

        public ItemHolder(final AddDescriptionAdapter adapter, View itemView) {
            super(itemView);

            this.adapter = adapter;

            ((TextView)itemView.findViewById(android.R.id.button1))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener may be null, and then clicks are ignored.
                            if (adapter.onItemClickListener != null) {
                                adapter.onItemClickListener.onItemClick(ItemHolder.this, v);
                            }
                        }
                    });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.comments_add_description_item, parent, false);
        return new ItemHolder(this, v);
    }

    /**
     * Shows or hides the row, refreshing the list when that changes.
     */
    public final void setEnabled(boolean enabled) {
        // Returning early on an unchanged value avoids a needless refresh.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        // A refresh limited to this group is tried first. Only when it reports false is the whole
        // adapter notified.
        if (!notifyGroupChanged()) {
            notifyDataSetChanged();
        }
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
}
