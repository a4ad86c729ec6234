package com.norvenia.photolab.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.aiportraits.R;

/**
 * Fixed three pages. Their positions must match the keys used in tabCounts and trackTabShown.
 */
public class ProfileTabsFragment$TabsAdapter extends FragmentPagerAdapter {
    private final Context context;
    /**
     * Captured at construction. Later mode changes go to the page fragment directly, not through
     * this field.
     */
    private final FeedFragment$FeedMode feedMode;

    public ProfileTabsFragment$TabsAdapter(Context context, FragmentManager fm,
                                           FeedFragment$FeedMode feedMode) {
        super(fm);
        this.context = context;
        this.feedMode = feedMode;
    }

    @Override
    public final Fragment a(int position) {
        // Position 0 gets the feed mode. Position 1 is the effects page, and every other position
        // falls through to the collection.
        if (position == 0) {
            return FeedFragment.newInstance(FeedFragment$FeedType.ME, feedMode);
        } else if (position == 1) {
            return UserEffectsFragment.newInstance(UserEffectsFragment$Type.ME);
        } else {
            return FeedFragment.newInstance(FeedFragment$FeedType.COLLECTION, null);
        }
    }

    @Override
    public final int c() {
        return 3;
    }

    @Override
    public final CharSequence c(int position) {
        return context.getString(position == 0 ?
                R.string.mixes_combos : position == 1 ?
                R.string.mixes_my_temlates : R.string.profile_favourites);
    }
}
