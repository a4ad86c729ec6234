package com.norvenia.photolab.adapters.groups;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter$CheckedItemHolder;
import com.norvenia.photolab.controls.statedview.StatedView;

public final class SidePageGroup$PageViewHolder extends RecyclerView$ViewHolder implements GroupRecyclerViewAdapter$CheckedItemHolder {
    public final StatedView statedView;
    final SidePageGroup group;
    public TextView title;

    public SidePageGroup$PageViewHolder(SidePageGroup group, View itemView) {
        super(itemView);
        this.group = group;
        statedView = itemView.findViewById(R.id.stated_view);
        title = itemView.findViewById(android.R.id.text1);
        // Phone layouts force sans-serif on the title, while tablet layouts keep the typeface from
        // the layout resource.
        if (!group.tabletLayout) {
            title.setTypeface(Typeface.SANS_SERIF);
        }

        // The listener is created once per holder and reused when the holder is rebound.
        itemView.setOnClickListener(new SidePageGroup$PageViewHolder$1(this, group));
    }

    @Override
    public final void setChecked(boolean isChecked) {
        // The adapter marks the selected page through this state.
        statedView.setChecked(isChecked);
    }
}
