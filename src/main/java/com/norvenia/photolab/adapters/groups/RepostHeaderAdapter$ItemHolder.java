package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RepostHeaderAdapter$ItemHolder extends RecyclerView.ViewHolder
{
    final TextView textView;
    final RepostHeaderAdapter adapter;

    public RepostHeaderAdapter$ItemHolder(RepostHeaderAdapter adapter, View itemView)
    {
        super(itemView);
        this.adapter = adapter;
        this.textView = (TextView)itemView.findViewById(android.R.id.text1);
        // Only the text view is clickable, not the whole row.
        this.textView.setOnClickListener(new RepostHeaderAdapter$ItemHolder$1(this, adapter));
    }
}
