package com.norvenia.photolab.utils.analytics;

/**
 * Where a category was picked from. value is sent as "from", and toString returns it too.
 */
public enum AnalyticsEvent$CategorySelectedFrom {
        TAB("tab"),
        DRAWER("drawer"),
        CATEGORIES("categories");

        public final String value;

        AnalyticsEvent$CategorySelectedFrom(String name) {
            value = name;
        }

        @Override
        public final String toString() {
            return this.value;
        }
    }
