package com.norvenia.photolab.utils.analytics;

/**
 * Context of a photo pick. compositionSupport fills isCompositionModelOrIws when the caller passes
 * none, and only Composition sets it.
 */
public enum AnalyticsEvent$PhotoSelectedFor {
        Default(null, null),
        Composition("composition", null),
        Similar(null, "similar"),
        Construct(null, "construct"),
        Web(null, "web");

        public final String compositionSupport;
        public final String screenName;

        AnalyticsEvent$PhotoSelectedFor(String compositionSupport, String screenName) {
            this.compositionSupport = compositionSupport;
            this.screenName = screenName;
        }
    }
