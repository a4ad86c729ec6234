package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

/**
 * Three fixed tabs. Their order defines the pager positions used by indexOfType,
 * getCurrentFeedType and the analytics listener.
 */
public class CompositionFragment$FeedAdapter extends FragmentPagerAdapter {
     final FeedFragment$FeedType[] feedTypes = new FeedFragment$FeedType[]{FeedFragment$FeedType.BEST, FeedFragment$FeedType.TRENDING, FeedFragment$FeedType.RECENT};
     final CompositionFragment fragment;

     @SuppressWarnings("deprecation")
     public CompositionFragment$FeedAdapter(CompositionFragment fragment, FragmentManager fm) {
         super(fm);
         this.fragment = fragment;
     }

     /**
      * Returns 0, the BEST tab, for any unlisted type, including SERVER and null.
      */
     public final int indexOfType(FeedFragment$FeedType keyword) {
         for (int idx = 0; idx < this.feedTypes.length; idx++) {
             if (keyword == this.feedTypes[idx]) {
                 return idx;
             }
         }
         return 0;
     }

    @Override
    public final Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
        return FeedFragment.newInstance(this.feedTypes[position], null);
    }

    @Override
    public final int getCount() {
        return this.feedTypes.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // getString needs an attached fragment, so a dead host gets an empty title instead.
        if (Utils.isDead(this.fragment)) {
            return "";
        }
        FeedFragment$FeedType type = this.feedTypes[position];
        return this.fragment.getString(type == FeedFragment$FeedType.BEST ? R.string.mixes_tab_best : type == FeedFragment$FeedType.TRENDING ? R.string.mixes_tab_trending : type == FeedFragment$FeedType.RECENT ? R.string.mixes_tab_recent : R.string.mixes_tab_recent);
    }
}
