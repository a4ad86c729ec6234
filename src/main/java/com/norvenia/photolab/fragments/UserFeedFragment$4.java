/*
 * Applies the feed mode picked in the radio group used on the one-page layout. It follows the same
 * steps as UserFeedFragment$3$1: reset tracking for tab 0, store the mode, pass it to the first
 * page and refresh the controls.
 */
package com.norvenia.photolab.fragments;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

class UserFeedFragment$4 implements RadioGroup.OnCheckedChangeListener {
    final UserFeedFragment fragment;

    UserFeedFragment$4(UserFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!Utils.isFragmentDead(this.fragment)) {
            // Any id other than radioExclusive, including -1 when the check is cleared, selects
            // ALL.
            FeedFragment.FeedMode newMode = checkedId == R.id.radioExclusive ? FeedFragment.FeedMode.EXCLUSIVE : FeedFragment.FeedMode.ALL;
            // Skipped when the mode is unchanged or the pager has no adapter yet.
            if (!(newMode == this.fragment.mFeedMode || this.fragment.viewPager == null || this.fragment.pagerAdapter == null)) {
                this.fragment.mTrackTabPosition = Integer.valueOf(0);
                this.fragment.tabCounts.put(Integer.valueOf(0), null);
                this.fragment.trackPendingTab();
                this.fragment.mFeedMode = newMode;
                Fragment pageFragment = Utils.findSwitcherFragment(this.fragment.getChildFragmentManager(), this.fragment.viewPager, this.fragment.pagerAdapter.getItemId(0));
                if (pageFragment instanceof FeedFragment) {
                    ((FeedFragment) pageFragment).setFeedMode(this.fragment.mFeedMode);
                }
                this.fragment.refreshTabs();
            }
        }
    }
}
