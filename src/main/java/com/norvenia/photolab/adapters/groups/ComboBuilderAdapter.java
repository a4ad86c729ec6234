/*
 * Shows one combo-builder row only while the public hasItem flag is set, and reports clicks on it
 * to a listener that can be set later or left null. Changing hasItem notifies nothing by itself,
 * so the owner has to trigger a refresh, for example with notifyGroupChanged, before the row
 * appears or disappears. The row carries no data and is reported as not valid.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;

public class ComboBuilderAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(ComboBuilderAdapter.class);
    private final LayoutInflater inflater;
    protected final Context context;
    OnItemClickListener itemClickListener;

    public boolean hasItem = false;

    public ComboBuilderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // true gives one row and false gives none, so the group can drop out of the combined list
        // entirely.
        return hasItem ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_combo_builder, parent, false);
        return new ItemHolder(view);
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

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener arrives through setOnItemClickListener after construction, so a click
            // that comes before then is ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, v);
            }
        }
    }
}
