/*
 * Resolves, on a background thread, the web address to show for one banner placement.
 * loadInBackground tries loadResult first only when the placement is in the preload order from
 * Settings. A null from loadResult means nothing usable was found, so the placement is preloaded
 * through WebBannerPreloaderService and loadResult is tried once more. If both tries give null, an
 * error result is returned, so observers always get a PlacementResult.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class PlacementLoader extends AsyncTaskLoader<PlacementLoader.PlacementResult> {

    public static final String TAG = Utils.tagFor(PlacementLoader.class);

    /**
     * On success url is set and error is null, and id is null for the built-in banner; on failure
     * url and id are null and error holds the message.
     */
    public static class PlacementResult {
        public final String url;
        public final String id;
        public final String error;

        PlacementResult(String url, String id, String error) {
            this.url = url;
            this.id = id;
            this.error = error;
        }
    }

    private Banner banner;

    public PlacementLoader(Context context, Banner banner) {
        super(context);
        this.banner = banner;
    }

    @Override
    public final void onStartLoading() {
        super.onStartLoading();
        // No result is kept between starts, so every start runs loadInBackground again.
        forceLoad();
    }

    @Override
    public final PlacementResult loadInBackground() {

        final String[] placementsOrder = Settings.getPlacementsPreloadOrder(getContext());
        final String placement = banner.getPlacement();

        PlacementResult result = null;

        boolean isPlacementLoaded = Utils.containsString(placementsOrder, placement);

        if(isPlacementLoaded) {
            result = loadResult();
        }

        // A non-null result may still be an error such as "Placement not found"; it is returned as
        // is, so the preload runs only after loadResult gave null.
        if(result != null) {
            return result;
        }

        // Also reached when the placement is not in the preload order, in which case loadResult
        // has not run yet.
        WebBannerPreloaderService.preloadPlacementLocked(getContext(), placement);

        result = loadResult();
        if(result != null) {
            return result;
        }

        final String error = "Banner not loaded yet";
        Log.e(TAG, buildLogMessage(error, null));
        return new PlacementResult(null, null, error);
    }

    /**
     * Tries an existing cache file, then an assets copy matching the banner's etag, then the
     * built-in assets link. Returns null when the banner has no assets file or when a step throws.
     */
    private PlacementResult loadResult() {
        String url;
        Banner.BannerInfo bannerInfo = null;
        try {

            bannerInfo = banner.getBannerInfo(getContext());
            String msg;

            if(bannerInfo == null) {
                msg = "Placement not found";
                Log.e(TAG, buildLogMessage(msg, null));
                return new PlacementResult(null, null, msg);
            }

            try {
                // A failure while checking the cache file is sent to analytics and falls through
                // to the assets check.
                if (bannerInfo.cacheFile != null && bannerInfo.cacheFile.exists()) {
                    url = "file://" + bannerInfo.cacheFile.getAbsolutePath();
                    msg = "Placement loaded from cache";
                    buildLogMessage(msg, bannerInfo.id);
                    return new PlacementResult(url, bannerInfo.id, null);
                }
            } catch (Throwable th) {
                th.printStackTrace();
                AnalyticsUtils.logException(th, getContext());
            }

            if (banner.hasAssetsFile(getContext())) {
                if (!Utils.isEmpty(bannerInfo.etag) && Banner.hasAssetsFile(getContext(), banner.getPlacement(), bannerInfo.etag)) {
                    url = Banner.buildAssetsWebLink(bannerInfo.etag);
                    msg = "Placement loaded from assets";
                    buildLogMessage(msg, bannerInfo.id);
                    return new PlacementResult(url, bannerInfo.id, null);
                } else {
                    url = banner.buildAssetsWebLink(getContext());
                    msg = "Built-in banner loaded";
                    buildLogMessage(msg, null);
                    return new PlacementResult(url, null, null);
                }
            }

        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.logException(th, getContext());
        }

        return null;
    }

    /**
     * Example: msg "Banner not loaded yet", id null, placement "home" gives "Banner not loaded yet
     * (placement=home)"; with id "42" it gives "Banner not loaded yet (id=42, placement=home)".
     */
    private String buildLogMessage(String msg,  String placementId) {
        final StringBuilder builder = new StringBuilder();
        builder.append(msg);
        builder.append(" (");
        if(placementId != null) {
            builder.append("id=").append(placementId).append(", ");
        }
        builder.append("placement=").append(banner.getPlacement()).append(")");
        return builder.toString();
    }

}
