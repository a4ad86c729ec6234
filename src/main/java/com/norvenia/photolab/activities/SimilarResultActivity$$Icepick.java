/*
 * Saves and restores SimilarResultActivity's @State fields mAdType, mErrorEvent, mSessionId and
 * mTemplate through Icepick's helper, using the fixed names as keys. Save calls the parent saver
 * first, and restore calls it last.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SimilarResultActivity$$Icepick<T extends SimilarResultActivity> extends BaseActivity$$Icepick<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.activities.SimilarResultActivity$$Icepick.", BUNDLERS);
    @Override public void restore(T target, Bundle state) {
        // A fresh start has no bundle, so the fields keep their defaults and the parent restore is
        // skipped too.
        if (state == null) {
            return;
        }
        target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
        target.mErrorEvent = (ProcessingErrorEvent) HELPER.getParcelable(state, "mErrorEvent");
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putParcelable(state, "mAdType", target.mAdType);
        HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    }
}
