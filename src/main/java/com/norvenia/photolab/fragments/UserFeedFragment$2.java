/*
 * Tracks page changes in the profile pager so that each newly selected tab triggers one analytics
 * event.
 */
package com.norvenia.photolab.fragments;

import androidx.viewpager.widget.ViewPager;

import com.norvenia.photolab.utils.Utils;

class UserFeedFragment$2 implements ViewPager.OnPageChangeListener {
    final UserFeedFragment fragment;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    UserFeedFragment$2(UserFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Reselecting the current position is ignored. A new position becomes both the last
        // position and the pending tab, whose event trackPendingTab sends once that tab's count is
        // known.
        if (!Utils.isFragmentDead(this.fragment) && this.fragment.mLastTabPosition != position) {
            this.fragment.mLastTabPosition = position;
            this.fragment.mTrackTabPosition = Integer.valueOf(position);
            this.fragment.trackPendingTab();
        }
    }
}
