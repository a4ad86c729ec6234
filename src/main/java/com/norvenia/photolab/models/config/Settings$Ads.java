package com.norvenia.photolab.models.config;

import java.util.Map;

/**
 * Ads section. A missing section makes every Settings ad getter return null or -1.
 */
public class Settings$Ads {
    public Map<String, Settings$Ads$AdContent> content;
    public Settings$Ads$Sequence sequence;

    public Settings$Ads$AdSettings[] items;

    public String adMobSmartId;

    public String adMobShareBannerId;
    public String adMobShareVideoId;

    /**
     * -1 stays when the key is absent. Both values are in seconds.
     */
    public int cache_time = -1;
    public int webview_ad_reserve_go_to_result_sec = -1;
}
