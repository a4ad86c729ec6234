/*
 * Delayed task queued by the pager listener: when it runs, it logs a feed-opened analytics event
 * for the tab type captured at selection time, and skips it if the fragment has died in the
 * meantime.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class CompositionFragment$3$1 implements Runnable {
    final CompositionFragment$3 listener;
    final FeedFragment.FeedType feedType;

    CompositionFragment$3$1(CompositionFragment$3 listener, FeedFragment.FeedType feedType) {
        this.listener = listener;
        this.feedType = feedType;
    }

    @Override
    public void run() {
        if (!Utils.isDead(this.listener.fragment)) {
            AnalyticsEvent.logFeedOpened(this.listener.fragment.getContext(), this.feedType, null);
        }
    }
}
