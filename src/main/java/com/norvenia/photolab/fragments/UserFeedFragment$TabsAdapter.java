package com.norvenia.photolab.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.aiportraits.R;

/**
 * Two pages: position 1 is effects, any other position is the feed. Titles use the combos text for
 * 0 and the templates text otherwise.
 */
class UserFeedFragment$TabsAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final boolean isMyProfile;
    private final int userId;

    UserFeedFragment$TabsAdapter(Context context, FragmentManager fm, boolean isMyProfile, int userId) {
        super(fm);
        this.context = context;
        this.isMyProfile = isMyProfile;
        this.userId = userId;
    }

    @Override
    public final Fragment getItem(int position) {
        if (position == 1) {
            // The own profile uses the ME variants instead of loading by user id.
            if (this.isMyProfile) {
                return UserEffectsFragment.newInstance(UserEffectsFragment$Type.ME);
            }
            return UserEffectsFragment.newInstance(this.userId);
        } else if (this.isMyProfile) {
            // The feed for the own profile is built with ME and no extra argument, while others
            // load by userId.
            return FeedFragment.newInstance(FeedFragment$FeedType.ME, null);
        } else {
            return FeedFragment.newUserInstance(this.userId);
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return this.context.getString(position == 0 ? R.string.mixes_combos : R.string.mixes_temlates);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
