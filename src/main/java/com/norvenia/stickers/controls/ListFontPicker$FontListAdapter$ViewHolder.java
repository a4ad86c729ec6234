package com.norvenia.stickers.controls;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class ListFontPicker$FontListAdapter$ViewHolder extends RecyclerView.ViewHolder
{
    final ListFontPicker$FontListAdapter adapter;
    public TextView label;

    public ListFontPicker$FontListAdapter$ViewHolder(final ListFontPicker$FontListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.label = (TextView) view.findViewById(android.R.id.text1);
        // Uses the adapter's own listener, set once. It reads the position from the tag set at
        // bind, so recycled rows report their current font.
        view.setOnClickListener(adapter.itemClickListener);
    }
}
