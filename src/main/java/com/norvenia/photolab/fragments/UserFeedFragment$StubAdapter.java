package com.norvenia.photolab.fragments;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * One page only: the feed, with no effects tab.
 */
class UserFeedFragment$StubAdapter extends UserFeedFragment$TabsAdapter {
    UserFeedFragment$StubAdapter(Context context, FragmentManager fm, boolean isMyProfile, int userId) {
        super(context, fm, isMyProfile, userId);
    }

    @Override
    public final long getItemId(int position) {
        return 100001;
    }

    @Override
    public final int getCount() {
        return 1;
    }
}
