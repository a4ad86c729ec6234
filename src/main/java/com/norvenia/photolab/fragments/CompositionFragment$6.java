/*
 * Click handler for chips in the tag strip. It maps the holder's flat adapter position through
 * EmbeddedRecyclerViewAdapter to a position inside the tag group, and ignores clicks on other
 * groups, on invalid items or while clicks are blocked. Every resolved tag is logged to analytics
 * with its index; the placeholder chip then opens search in MainActivity, while a real tag opens
 * CompositionTagActivity for its term and stamps lastClickTime.
 */
package com.norvenia.photolab.fragments;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class CompositionFragment$6 implements OnItemClickListener {
    final CompositionFragment fragment;
    final EmbeddedRecyclerViewAdapter adapter;

    CompositionFragment$6(CompositionFragment fragment, EmbeddedRecyclerViewAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        if (!Utils.isDead(this.fragment) && this.fragment.tagsList != null) {
            int position = holder.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, which the holder reports when it has no current
            // adapter position, so such clicks are dropped.
            if (position != -1 && this.fragment.tagAdapter.isItemValid(position) && !this.fragment.isClickBlocked()) {
                GroupRecyclerViewAdapter.PositionInfo positionInfo = this.adapter.getPositionInfo(position);
                if (positionInfo != null && positionInfo.adapter == this.fragment.tagAdapter && positionInfo.positionInGroup >= 0) {
                    int posIdx = positionInfo.positionInGroup;
                    CompositionAPI.Tag t = this.fragment.tagAdapter.getTagAt(posIdx);
                    if (t != null) {
                        FragmentActivity activity = this.fragment.getActivity();
                        AnalyticsEvent.logTagClicked(activity, t, false, null, posIdx);
                        // The placeholder is the extra chip that onSuccess appends to non-empty
                        // tag lists; this branch returns early, so it neither starts an activity
                        // nor updates lastClickTime. In a host other than MainActivity it falls
                        // through to the tag activity.
                        if (t == TagChipAdapter.placeholderTag && (activity instanceof MainActivity)) {
                            ((MainActivity) activity).setSearchVisible(true, true);
                            return;
                        }
                        this.fragment.startActivity(CompositionTagActivity.createIntent(activity, t.term));
                        this.fragment.lastClickTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        }
    }
}
