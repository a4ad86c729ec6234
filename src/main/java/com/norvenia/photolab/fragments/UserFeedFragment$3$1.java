/*
 * Applies the feed mode chosen in the popup built by UserFeedFragment$3, whose item ids are
 * FeedMode ordinals that FeedMode.create turns back into a mode.
 */
package com.norvenia.photolab.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.Utils;

class UserFeedFragment$3$1 implements PopupMenu.OnMenuItemClickListener {
    final UserFeedFragment$3 listener;

    UserFeedFragment$3$1(UserFeedFragment$3 listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (Utils.isFragmentDead(this.listener.fragment)) {
            return false;
        }
        FeedFragment.FeedMode newMode = FeedFragment.FeedMode.create(item.getItemId());
        UserFeedFragment fragment = this.listener.fragment;
        // An unchanged mode, or a pager without an adapter, changes nothing, yet the click is
        // still reported as handled.
        if (!(newMode == fragment.mFeedMode || fragment.viewPager == null || fragment.pagerAdapter == null)) {
            UserFeedFragment fragment2 = this.listener.fragment;
            // Clearing tab 0's count makes trackPendingTab wait, so the feed event is sent when
            // the first page reports its size under the new mode.
            fragment2.mTrackTabPosition = Integer.valueOf(0);
            fragment2.tabCounts.put(Integer.valueOf(0), null);
            fragment2.trackPendingTab();
            fragment2.mFeedMode = newMode;
            Fragment pageFragment = Utils.findSwitcherFragment(fragment2.getChildFragmentManager(), fragment2.viewPager, fragment2.pagerAdapter.getItemId(0));
            if (pageFragment instanceof FeedFragment) {
                ((FeedFragment) pageFragment).setFeedMode(fragment2.mFeedMode);
            }
            fragment2.refreshTabs();
        }
        return true;
    }
}
