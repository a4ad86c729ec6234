package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings$Ads$AdSettings;

/**
 * Lets preloadRectAd() read and advance any one sequence.
 */
interface AdPreloadManager$PreloadProvider {

    /**
     * Settings at the current position, or null when none.
     */
    Settings$Ads$AdSettings getSettings();

    /**
     * Moves to the next position and resets that sequence's fail index.
     */
    void advance();

    int getIndex();

}
