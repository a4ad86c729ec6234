package com.norvenia.photolab.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public class TagChipAdapter$TagHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

    final TagChipAdapter adapter;
    public final TextView chip;

    public TagChipAdapter$TagHolder(TagChipAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // The inflated chip layout's root must itself be a TextView, or this cast fails.
        this.chip = (TextView) itemView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Utils.isClickIgnored is consulted before the listener. The listener is read at click
        // time, and a null one drops the click.
        if (Utils.isClickIgnored(v)) {
            return;
        }
        if (this.adapter.clickListener != null) {
            this.adapter.clickListener.onItemClick(this, v);
        }
    }
}
