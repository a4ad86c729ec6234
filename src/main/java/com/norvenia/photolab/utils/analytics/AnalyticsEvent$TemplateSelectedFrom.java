package com.norvenia.photolab.utils.analytics;

/**
 * Where a template was picked from; value is normalized and sent as "groupName".
 */
public enum AnalyticsEvent$TemplateSelectedFrom {
        Tab("tab"),
        Category("category"),
        Composition("composition"),
        MyTemplate("my"),
        UserTemplate("user");

        public final String value;

        AnalyticsEvent$TemplateSelectedFrom(String value) {
            this.value = value;
        }
    }
