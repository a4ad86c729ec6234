// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; the
// callbacks of one ad's loading and display. With no ad server here, loads end in
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
