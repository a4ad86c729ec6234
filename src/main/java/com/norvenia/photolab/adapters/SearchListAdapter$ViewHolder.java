package com.norvenia.photolab.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;

public class SearchListAdapter$ViewHolder extends RecyclerView.ViewHolder {

    final SearchListAdapter adapter;
    public View container;
    public TextView tagName;
    public TextView compositionsCount;

    public SearchListAdapter$ViewHolder(SearchListAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // The whole row is the click target. Child views are looked up once here, not on each
        // bind.
        this.container = itemView;
        this.tagName = ((TextView) itemView.findViewById(R.id.tag_name));
        this.compositionsCount = ((TextView) itemView.findViewById(R.id.compositions_count));
    }
}
