package com.norvenia.photolab.utils.analytics;

/**
 * Profile tabs; each one carries a short label in value.
 */
public enum AnalyticsEvent$ProfileTab {
        FEED("combos"),
        EFFECT("templates"),
        COLLECTION("collection");
        public final String value;

        AnalyticsEvent$ProfileTab(String v) {
            value = v;
        }
    }
