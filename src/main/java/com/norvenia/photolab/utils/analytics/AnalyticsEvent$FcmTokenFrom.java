package com.norvenia.photolab.utils.analytics;

/**
 * Why the messaging token was reported; value goes under "from".
 */
public enum AnalyticsEvent$FcmTokenFrom {
        Sync("sync"),
        Flow("flow"),
        Schedule("schedule");

        public final String value;

        AnalyticsEvent$FcmTokenFrom(String v) {
            value = v;
        }
    }
