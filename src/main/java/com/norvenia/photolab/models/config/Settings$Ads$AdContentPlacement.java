package com.norvenia.photolab.models.config;

/**
 * Regular placements use lines and startpos; positional ones use pos.
 */
public class Settings$Ads$AdContentPlacement {
    public Settings$Ads$AdContentItem ad;
    public int lines;
    public int startpos;
    public int pos;
}
