package com.norvenia.photolab.utils.analytics;

/**
 * Source of a postprocessing step; value is sent as "type".
 */
public enum AnalyticsEvent$PostprocessingSourceType {
        COMBO("combo"),
        FX("fx"),
        OTHER("other");

        public final String value;

        AnalyticsEvent$PostprocessingSourceType(String value) {
            this.value = value;
        }
    }
