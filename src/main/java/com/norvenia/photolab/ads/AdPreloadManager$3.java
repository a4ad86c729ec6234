/*
 * PreloadProvider for the construct sequence. It supplies the current construct entry and counter
 * to preloadRectAd, and ends a position through onAdFailed, which releases the construct rect ad
 * and advances constructIndex.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

class AdPreloadManager$3 implements AdPreloadManager.PreloadProvider {
    final AdPreloadManager manager;

    AdPreloadManager$3(AdPreloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final Settings.Ads.AdSettings getSettings() {
        return manager.getConstructSettings();
    }

    @Override
    public final void advance() {
        manager.onAdFailed();
    }

    @Override
    public final int getIndex() {
        return manager.constructIndex;
    }
}
