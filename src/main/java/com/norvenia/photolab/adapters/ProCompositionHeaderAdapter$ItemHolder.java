package com.norvenia.photolab.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;

public class ProCompositionHeaderAdapter$ItemHolder extends RecyclerView.ViewHolder {

    final ProCompositionHeaderAdapter adapter;
    final View moreView;

    public ProCompositionHeaderAdapter$ItemHolder(ProCompositionHeaderAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        // Only button1 is clickable, not the whole row.
        moreView = itemView.findViewById(R.id.more);
        // Lookups and the text_line3 label happen once per holder, not on each bind.
        itemView.findViewById(android.R.id.button1)
                .setOnClickListener(new ProCompositionHeaderAdapter$ItemHolder$1(this, adapter));
        ((TextView)itemView.findViewById(R.id.text_line3)).setText(R.string.banner3_item4);
    }
}
