/*
 * Page-change listener for the feed ViewPager that keeps tab state in step with the selected page.
 * On each selection it slides the tags and banner into view, tells the previous page it was
 * deselected and the new one it was selected, hides snackbars and asks the fragment to forward
 * selection to its FeedFragment. It then schedules a one-second delayed analytics log and cancels
 * any log still pending, so quick swipes log only the tab the user stays on.
 */
package com.norvenia.photolab.fragments;

import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

class CompositionFragment$3 implements ViewPager.OnPageChangeListener {
    final CompositionFragment fragment;
    final long startTime;
    private Runnable pendingRunnable;
    /**
     * Index of the previous selection; it stays -1 until the first selection, so pageListener is
     * not recovered before any page has been seen.
     */
    private int lastPosition = -1;

    CompositionFragment$3(CompositionFragment fragment, long startTime) {
        this.fragment = fragment;
        this.startTime = startTime;
    }

    @Override
    public void onPageSelected(int position) {
        if (!Utils.isDead(this.fragment) && this.fragment.viewPager != null && this.fragment.feedAdapter != null) {
            this.fragment.setTagsVisible(true);
            this.fragment.setBannerVisible(true);
            Fragment f = this.fragment.getCurrentFragment();
            // If pageListener was lost, it is rebuilt from the fragment at the previous position,
            // so that page still receives onPageDeselected below.
            if (this.fragment.pageListener == null && this.lastPosition != -1) {
                Fragment fa = Utils.findPagerFragment(this.fragment.getChildFragmentManager(), this.fragment.viewPager, this.lastPosition);
                if (fa instanceof MainTabsFragment.OnPageSelectedListener) {
                    this.fragment.pageListener = (MainTabsFragment.OnPageSelectedListener) fa;
                }
            }
            if (f instanceof MainTabsFragment.OnPageSelectedListener) {
                if (!(this.fragment.pageListener == null || this.fragment.pageListener == f)) {
                    this.fragment.pageListener.onPageDeselected();
                }
                MainTabsFragment.OnPageSelectedListener pageListener = (MainTabsFragment.OnPageSelectedListener) f;
                pageListener.onPageSelected();
                this.fragment.pageListener = pageListener;
            }
            ErrorHandler.hideSnackbars();
            this.fragment.onPageSelected();
            // Log the opened tab with a delay, skipping selections right after a state restore
            this.fragment.viewPager.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
            final FeedFragment.FeedType selectedType = this.fragment.feedAdapter.feedTypes[position];
            // startTime is 0 on a fresh view, so every selection logs; after a restore it lies 500
            // ms past view creation, so selections fired by the restore itself are not logged.
            if (SystemClock.uptimeMillis() > this.startTime) {
                this.pendingRunnable = new CompositionFragment$3$1(this, selectedType);
                this.fragment.viewPager.postDelayed(this.pendingRunnable, 1000);
            }
            this.lastPosition = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
