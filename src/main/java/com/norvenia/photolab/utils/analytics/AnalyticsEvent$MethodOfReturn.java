package com.norvenia.photolab.utils.analytics;

/**
 * How the login screen was left; value is sent as "methodOfReturn".
 */
public enum AnalyticsEvent$MethodOfReturn {
        Up("up"),
        Back("back"),
        ChangeTab("change_tab");
        public String value;

        AnalyticsEvent$MethodOfReturn(String value) {
            this.value = value;
        }
    }
