package com.norvenia.photolab.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.controls.statedview.StatedFrameLayout;

/**
 * The item root must be a StatedFrameLayout, which the cast requires. The layout must also provide
 * views with ids icon, icon1 and text1.
 */
public class CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder extends RecyclerView.ViewHolder {
    final CropNRotateMultiFragment$ImageRecyclerViewAdapter adapter;
    public ImageView image;
    public StatedFrameLayout frame;
    public TextView label;
    public View badge;

    public CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder(CropNRotateMultiFragment$ImageRecyclerViewAdapter adapter, @NonNull View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.frame = (StatedFrameLayout)itemView;
        this.image = itemView.findViewById(android.R.id.icon);
        this.badge = itemView.findViewById(android.R.id.icon1);
        this.label = itemView.findViewById(android.R.id.text1);
        // The whole frame is the click target.
        this.frame.setOnClickListener(new CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder$1(this, adapter));
    }
}
