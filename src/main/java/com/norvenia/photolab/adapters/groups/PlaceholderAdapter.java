/*
 * Supplies a single blank spacer row of adjustable height, used to reserve room in a grouped list.
 * The row is a Space whose layout height is set on creation and again on every bind. A height
 * changed through setHeight therefore reaches the recycled view once the group is notified and
 * rebinds.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class PlaceholderAdapter extends GroupAdapter {

    public static final String TAG = Utils.getTag(PlaceholderAdapter.class);

    protected final Context context;
    protected final LayoutInflater inflater;
    private int height;
    private boolean visible;

    public PlaceholderAdapter(Context context, int height) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.height = height;
        this.visible = true;
    }

    /**
     * Returns whether the height changed: going from 120 to 200 stores 200, notifies the group and
     * returns true, while setting 200 again returns false and triggers nothing.
     */
    public final boolean setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            notifyGroupChanged();
            return true;
        }
        return false;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        // The spacer is never a real item, so it reports itself invalid.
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

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // One spacer row while visible, none otherwise.
        return visible ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Space item = (Space) inflater.inflate(R.layout.photo_chooser_placeholder_item, parent, false);
        applyHeight(item);

        return new ItemHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder) viewHolder;
        applyHeight(holder.itemView);
    }

    private void applyHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params are written only when they differ, which avoids a needless layout pass; a view
        // without params is left as it is.
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
