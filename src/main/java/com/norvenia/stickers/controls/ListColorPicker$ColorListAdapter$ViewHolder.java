package com.norvenia.stickers.controls;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

class ListColorPicker$ColorListAdapter$ViewHolder extends RecyclerView.ViewHolder
{
    final ListColorPicker$ColorListAdapter adapter;
    public ImageView iconView;

    public ListColorPicker$ColorListAdapter$ViewHolder(final ListColorPicker$ColorListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.iconView = (ImageView) view.findViewById(android.R.id.icon);
        // Set once per holder. The shared picker listener reads the tag, so a recycled holder
        // reports its current item.
        view.setOnClickListener(adapter.picker.itemClickListener);
    }
}
