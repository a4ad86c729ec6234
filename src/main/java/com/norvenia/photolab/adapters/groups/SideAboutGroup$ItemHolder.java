package com.norvenia.photolab.adapters.groups;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter$CheckedItemHolder;
import com.norvenia.photolab.controls.statedview.StatedView;

/**
 * The side_item_about layout must contain R.id.stated_view and android.R.id.text1.
 */
public final class SideAboutGroup$ItemHolder extends RecyclerView.ViewHolder
            implements GroupRecyclerViewAdapter$CheckedItemHolder {
        final  SideAboutGroup group;
        public final StatedView statedView;
        public final TextView title;

        public SideAboutGroup$ItemHolder(SideAboutGroup group, View itemView) {
            super(itemView);
            this.group = group;
            statedView = (StatedView) itemView.findViewById(R.id.stated_view);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            // The sans-serif override applies only when the tablet layout flag is off.
            if (!group.tabletLayout) {
                title.setTypeface(Typeface.SANS_SERIF);
            }
            itemView.setOnClickListener(new SideAboutGroup$ItemHolder$1(this, group));
        }

        @Override
        public final void setChecked(boolean checked) {
            // The checked state is shown through the StatedView, not the row itself.
            statedView.setChecked(checked);
        }

    }
