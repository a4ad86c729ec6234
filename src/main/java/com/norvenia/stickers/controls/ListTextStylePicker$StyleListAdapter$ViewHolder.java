package com.norvenia.stickers.controls;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.view.TextStylePreView;

class ListTextStylePicker$StyleListAdapter$ViewHolder extends RecyclerView.ViewHolder
{
    final ListTextStylePicker$StyleListAdapter adapter;
    public TextStylePreView preview;

    public ListTextStylePicker$StyleListAdapter$ViewHolder(final ListTextStylePicker$StyleListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.preview = (TextStylePreView) view.findViewById(android.R.id.text1);
        // Uses the picker's shared listener, set once. It reads the position tag from bind, so
        // recycled rows report their current style.
        view.setOnClickListener(adapter.picker.itemClickListener);
    }
}
