/*
 * Page-change listener that records each newly selected page on the fragment and asks the fragment
 * to report that tab to analytics.
 */
package com.norvenia.photolab.fragments;

import androidx.viewpager.widget.ViewPager;

import com.norvenia.photolab.utils.Utils;

class ProfileTabsFragment$1 implements ViewPager.OnPageChangeListener {
    final ProfileTabsFragment fragment;

    ProfileTabsFragment$1(ProfileTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the page that is already current is ignored. E.g. moving from page 0 to 1 sets
        // both positions to 1, and the report waits until a count for tab 1 exists.
        if (Utils.isDead(fragment)
                || fragment.mLastTabPosition == position) {
            return;
        }
        fragment.getContext();
        fragment.mLastTabPosition = position;
        fragment.mTrackTabPosition = position;
        fragment.trackTabShown();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
