package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter$CheckedItemHolder;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedTextView;

/**
 * Row holder for a tab. The title is a StatedTextView so it can show the checked state the adapter
 * sets.
 */
public class PostprocessingTabGroup$ItemHolder extends RecyclerView.ViewHolder
        implements GroupRecyclerViewAdapter$CheckedItemHolder {
    public final StatedTextView titleView;
    public final TextView subtitleView;
    final PostprocessingTabGroup adapter;

    public PostprocessingTabGroup$ItemHolder(PostprocessingTabGroup adapter, View itemView, final OnItemClickListener listener) {
        super(itemView);
        this.adapter = adapter;
        // The layout must provide text1 as a StatedTextView and text2 as a TextView, or these
        // casts throw ClassCastException.
        titleView = (StatedTextView) itemView.findViewById(android.R.id.text1);
        subtitleView = (TextView) itemView.findViewById(android.R.id.text2);

        itemView.setOnClickListener(new PostprocessingTabGroup$ItemHolder$1(this, adapter, listener));
    }

    @Override
    public final void setChecked(boolean checked) {
        titleView.setChecked(checked);
    }
}
