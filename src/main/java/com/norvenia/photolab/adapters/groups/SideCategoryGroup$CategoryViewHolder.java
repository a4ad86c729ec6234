package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The layout must provide android.R.id.text1 for the title and android.R.id.text2 for the
 * new-count subtitle.
 */
public final class SideCategoryGroup$CategoryViewHolder extends RecyclerView.ViewHolder {
        final SideCategoryGroup group;

        public SideCategoryGroup$CategoryViewHolder(SideCategoryGroup group, View view) {
            super(view);
            this.group = group;
            title = (TextView) view.findViewById(android.R.id.text1);
            subtitle = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(new SideCategoryGroup$CategoryViewHolder$1(this, group));
        }
        public TextView title;
        public TextView subtitle;
    }
