package com.norvenia.photolab.models.config;

/**
 * Ads for one collection: a repeating regular placement and fixed positional ones.
 */
public class Settings$Ads$AdContent {
    public Settings$Ads$AdContentPlacement regular;
    public Settings$Ads$AdContentPlacement[] positional;
}
