package com.norvenia.photolab.models.config;

/**
 * The in-feed banner needs showInFeeds exactly 1 and a non-empty url.
 */
public class Settings$Keyboard {
    public int showInSideNavigation;
    public int showInFeeds;
    public String inFeedsBannerUrl;
}
