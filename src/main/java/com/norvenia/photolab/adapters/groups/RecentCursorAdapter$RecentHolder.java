package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.adapters.MultiChoiceController$MultiChoiceViewHolder;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedView;

/**
 * The item view itself is both the click target and the StatedView showing the checked state, so
 * the layout root must be a StatedView.
 */
public class RecentCursorAdapter$RecentHolder extends MultiChoiceController$MultiChoiceViewHolder {
    public ImageView imageView;
    private final OnItemClickListener itemClickListener;

    public RecentCursorAdapter$RecentHolder(@NonNull View itemView, @Nullable OnItemClickListener itemClickListener) {
        super(itemView, itemView, (StatedView) itemView);
        imageView = (ImageView) itemView.findViewById(android.R.id.icon);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        // A null listener means clicks are ignored.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks are not consumed here.
        return false;
    }
}
