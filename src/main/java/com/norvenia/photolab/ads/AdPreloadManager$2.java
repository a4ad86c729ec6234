/*
 * PreloadProvider for the postprocessing sequence. It supplies the current postprocessing entry
 * and counter to preloadRectAd, and ends a position through onAdLoaded, which releases the
 * postprocessing rect ad and advances postprocessingIndex.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

class AdPreloadManager$2 implements AdPreloadManager.PreloadProvider {
    final AdPreloadManager manager;

    AdPreloadManager$2(AdPreloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final Settings.Ads.AdSettings getSettings() {
        return manager.getPostprocessingSettings();
    }

    @Override
    public final void advance() {
        manager.onAdLoaded();
    }

    @Override
    public final int getIndex() {
        return manager.postprocessingIndex;
    }
}
