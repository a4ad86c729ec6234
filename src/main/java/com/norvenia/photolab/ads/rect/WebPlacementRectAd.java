/*
 * Fills the WebView supplied by WebViewRectAd from a placement lookup. loadHtml stores the view
 * and starts a PlacementLoader for this placement's Banner. onLoadComplete then loads the returned
 * URL into the view, or reports onFail. The result id is kept, and when the web view is dropped
 * after a kill, it is handed to the banner on a background thread to preload the next placement.
 * release() also unregisters the loader listener.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.webkit.WebView;

import androidx.loader.content.Loader;

import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class WebPlacementRectAd extends WebViewRectAd implements Loader.OnLoadCompleteListener {

    public static final String logTag = Utils.getTag(WebPlacementRectAd.class);

    private PlacementLoader placementLoader;

    final Banner banner;

    /**
     * Held until the loader answers; it becomes the live webView only after loadUrl succeeds.
     */
    private WebView pendingWebView;

    public WebPlacementRectAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);

        banner = new Banner(placement);
    }

    @Override
    protected final void loadHtml(WebView webView) {
        pendingWebView = webView;
        placementLoader = new PlacementLoader(context, banner);
        placementLoader.registerListener(1351152121, this);
        placementLoader.startLoading();
    }

    @Override
    protected final String getAdId() {
        // Null until a placement result arrives; after that, the id from the latest result.
        return nextUrl;
    }

    String nextUrl;

    @Override
    public final void onLoadComplete(Loader loader, Object data) {
        PlacementLoader.PlacementResult result = (PlacementLoader.PlacementResult) data;
        // A missing view, a missing result or an empty URL all fail the ad, passing along the
        // loader's error text when there is one.
        if (pendingWebView == null || result == null || Utils.isEmpty(result.url)) {
            String error = result == null ? null : result.error;
            dropWebView();
            onFail(null, error);
            return;
        }
        nextUrl = result.id;
        try {
            pendingWebView.loadUrl(result.url);
            // Assigned only after loadUrl returns, so a throwing load never leaves webView set.
            webView = pendingWebView;
        } catch (Throwable e) {
            dropWebView();
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            onFail(null, e.getMessage());
        }
    }

    @Override
    protected final void dropWebView() {
        super.dropWebView();
        // Preloading runs only after a kill and only when a result id is known, and it runs off
        // the calling thread.
        if (wasKilled() && !Utils.isEmpty(nextUrl)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    banner.preloadNext(context, nextUrl);
                }
            }).start();
        }
    }

    @Override
    public final void release() {
        super.release();
        // Unregistering stops a late load result from reaching this released ad.
        if (placementLoader != null) {
            placementLoader.unregisterListener(this);
            placementLoader = null;
        }
    }
}
