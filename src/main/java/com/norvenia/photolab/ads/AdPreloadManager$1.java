/*
 * PreloadProvider for the processing sequence. It supplies the current processing entry and
 * counter to preloadRectAd, and ends a position through onAdClosed, which cleans up the processing
 * ads and advances processingIndex.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

class AdPreloadManager$1 implements AdPreloadManager.PreloadProvider {
    final AdPreloadManager manager;

    AdPreloadManager$1(AdPreloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final Settings.Ads.AdSettings getSettings() {
        return manager.getProcessingSettings();
    }

    @Override
    public final void advance() {
        manager.onAdClosed();
    }

    @Override
    public final int getIndex() {
        return manager.processingIndex;
    }
}
