package com.norvenia.photolab.adapters.groups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public class SideHeaderGroup$HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final SideHeaderGroup group;

        public SideHeaderGroup$HeaderViewHolder(SideHeaderGroup group,View view) {
            super(view);
            this.group=group;
        }

        @Override
        public void onClick(View view) {
            // Clicks blocked by Utils.isClickBlocked stop here, before the listener.
            if (Utils.isClickBlocked(view)) return;

            // With no listener set, the click is ignored.
            if (this.group.clickListener != null)
                this.group.clickListener.onClick(view);
        }
    }
