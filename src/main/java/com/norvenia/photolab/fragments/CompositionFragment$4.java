/*
 * Retrofit callback for the default-feed request made while mPage is SERVER; it decides which tab
 * the pager starts on. Any failure, whether network or parsing, falls back to DEFAULT_FEED_TYPE,
 * and both paths end in applyFeedType.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CompositionFragment$4 implements Callback<CompositionAPI.DefaultFeed> {
    final CompositionFragment fragment;

    CompositionFragment$4(CompositionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.DefaultFeed> call, Response<CompositionAPI.DefaultFeed> response) {
        FeedFragment.FeedType defaultType = CompositionFragment.DEFAULT_FEED_TYPE;
        Context context = this.fragment.getContext();
        if (context != null && ErrorHandler.handleResponseError(context, response)) {
            try {
                // The server name is upper-cased with Locale.US so it matches the enum constants
                // whatever the device locale, e.g. "trending" becomes TRENDING; a null body or an
                // unknown name throws and leaves BEST.
                defaultType = FeedFragment.FeedType.valueOf(response.body().type.toUpperCase(Locale.US));
            } catch (Throwable t) {
                AnalyticsUtils.logException(t, context);
                t.printStackTrace();
            }
        }
        applyFeedType(defaultType);
    }

    @Override
    public final void onFailure(Call<CompositionAPI.DefaultFeed> call, Throwable t) {
        applyFeedType(CompositionFragment.DEFAULT_FEED_TYPE);
    }

    private void applyFeedType(FeedFragment.FeedType defaultType) {
        // A dead fragment cannot show the tab, so the choice goes into the static initialPage for
        // the next instance; otherwise the adapter is attached first so setFeedType can move the
        // pager to the chosen page.
        if (Utils.isDead(this.fragment)) {
            CompositionFragment.initialPage = defaultType;
            return;
        }
        this.fragment.viewPager.setAdapter(this.fragment.feedAdapter);
        this.fragment.setFeedType(defaultType);
        this.fragment.onPageSelected();
    }
}
