package com.norvenia.photolab.utils.analytics;

/**
 * Which login screen was shown; value is sent as "owner".
 */
public enum AnalyticsEvent$LoginScreenOwner {
        PhotoLab("photolab"),
        Facebook("facebook"),
        Instagram("instagram"),
        PostWithoutLogin("anon_post"),
        Google("google");

        public String value;

        AnalyticsEvent$LoginScreenOwner(String value) {
            this.value = value;
        }
    }
