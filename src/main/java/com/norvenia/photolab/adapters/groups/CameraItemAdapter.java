/*
 * Builds a single-row group from the camera item layout and forwards each click on that row, along
 * with its holder, to the listener given at construction. The row carries no data: binding does
 * nothing, getItem returns null and isItemValid reports true for any position. Callers therefore
 * see a valid row that has no item behind it.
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

public class CameraItemAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(CameraItemAdapter.class);

    private final LayoutInflater inflater;
    final OnItemClickListener listener;

    public CameraItemAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_camera_item, parent, false);
        return new CameraItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // Always exactly one row, so this group takes a single slot in the combined list whatever
        // else changes.
        return 1;
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        // Returns the zero char as the section, the same value the other data-less groups here
        // report.
        return 0;
    }

    public class CameraItemHolder extends RecyclerView.ViewHolder {

        public CameraItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is passed so the listener can read its adapter position; the
                    // listener is called without a null check, so it must be non-null.
                    listener.onItemClick(CameraItemHolder.this, v);
                }
            });
        }
    }
}
