/*
 * Click listener on the description field that posts a description-clicked analytics event on the
 * first click only.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class CompositionPostEditorFragment$5 implements View.OnClickListener {
    /**
     * The flag belongs to this listener instance, so tracking starts over only when a new listener
     * is attached in onViewCreated.
     */
    boolean hasTrackedClick;
    final CompositionPostEditorFragment fragment;

    CompositionPostEditorFragment$5(CompositionPostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A click on a dead fragment returns before the flag is set.
        if (Utils.isDead(this.fragment)) {
            return;
        }
        if (!hasTrackedClick) {
            hasTrackedClick = true;
            AnalyticsEvent.postDescriptionClicked(this.fragment.getContext());
        }
    }
}
