/*
 * Loader callbacks that turn the hackathon loader's result into a page load. The result pairs a
 * cursor with a (url, team) pair. On finish, the team is stored on the fragment, and landing-page
 * parameters are appended to the url as query parameters. Those parameters come either from a
 * sticky EventBus LpParams posted by handleTeamLink or from the fragment's restored mLpParams. The
 * url is then loaded, and any tab-selected analytics event that onPageSelected deferred is sent.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.photolab.loaders.HackathonTabLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import org.greenrobot.eventbus.EventBus;

class HackathonTabFragment$1 implements LoaderManager.LoaderCallbacks {
    final HackathonTabFragment fragment;

    HackathonTabFragment$1(HackathonTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        Pair<Cursor, Pair<String, String>> loadfinished = (Pair) obj;
        // Only the inner (url, team) pair is used, and the cursor is ignored. Results that arrive
        // after the fragment is dead are dropped.
        if (loadfinished != null && loadfinished.second != null && !Utils.isDead(fragment)) {
            String url = loadfinished.second.first;
            fragment.mTeam = loadfinished.second.second;
            EventBus bus = EventBus.getDefault();
            HackathonTabFragment.LpParams lpParams = bus.getStickyEvent(HackathonTabFragment.LpParams.class);
            boolean fromPush = !Utils.isEmpty(lpParams);
            // A fresh sticky event takes precedence over the saved mLpParams and replaces them.
            if (fromPush || !Utils.isEmpty(fragment.mLpParams)) {
                if (fromPush) {
                    fragment.mLpParams = lpParams;
                    // The sticky event is consumed once, and the copy in mLpParams keeps the
                    // parameters for later loads and saved state.
                    EventBus.getDefault().removeStickyEvent(HackathonTabFragment.LpParams.class);
                }

                // url is reassigned only after the whole build succeeds, so on any failure the
                // original url is loaded unchanged. For example, lp_src=push is appended as
                // ...?lp_src=push.
                try {
                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    for (String key : fragment.mLpParams.keySet()) {
                        builder.appendQueryParameter(key, fragment.mLpParams.get(key));
                    }
                    url = builder.build().toString();
                } catch (java.lang.Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, fragment.getContext());
                }
            }
            fragment.loadUrl(url);
            if (fragment.mNeedTabSelected) {
                // The flag is cleared before logging, so the deferred event is sent only once.
                fragment.mNeedTabSelected = false;
                AnalyticsEvent.tabSelected(fragment.getContext(), "hackaton", fragment.mTeam);
            }
        }
    }

    @Override
    public final Loader<Pair<Cursor, Pair<String, String>>> onCreateLoader(int i, Bundle bundle) {
        Context context = fragment.getContext();
        // The loader is keyed by the fragment's tabId.
        return new HackathonTabLoader(context, fragment.tabId);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
