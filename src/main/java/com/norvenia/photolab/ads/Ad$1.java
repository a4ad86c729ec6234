/*
 * Kill task for an ad: releases it, then, if the context's preload manager is an AdPreloadManager,
 * reports the ad as past its dead time.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;

class Ad$1 implements java.lang.Runnable {
    final Ad ad;

    Ad$1(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        ad.release();
        IAdPreloadManager apm = AdHelper.getPreloadManager(ad.context);
        if (apm instanceof AdPreloadManager) {
            AdPreloadManager.onInvalidByDeadTime(ad);
        }
    }
}
