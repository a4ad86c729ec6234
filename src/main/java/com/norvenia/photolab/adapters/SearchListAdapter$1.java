/*
 * Handles a tap on one search result row. If the owning fragment is still usable, it logs a tag
 * click with source "search" and starts CompositionTagActivity for the tapped tag's term.
 */
package com.norvenia.photolab.adapters;

import android.content.Intent;
import android.view.View;

import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class SearchListAdapter$1 implements View.OnClickListener {

    final SearchListAdapter adapter;
    final CompositionAPI.Tag tag;

    SearchListAdapter$1(SearchListAdapter adapter, CompositionAPI.Tag tag) {
        this.adapter = adapter;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        // When Utils.isUnavailable reports the fragment as unusable, the tap is dropped
        // completely. No analytics event is sent and no screen is opened.
        if(Utils.isUnavailable(this.adapter.fragment)) {
            return;
        }
        // The event is logged before the activity starts, so it is recorded even if the launch is
        // what fails.
        AnalyticsEvent.logTagClick(this.adapter.context, this.tag.term, "search", null);
        Intent intent = CompositionTagActivity.createIntent(this.adapter.context, this.tag.term);
        this.adapter.context.startActivity(intent);
    }

}
