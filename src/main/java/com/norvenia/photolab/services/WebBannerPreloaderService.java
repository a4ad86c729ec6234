package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the web banners of the placements named in the config (settings.goprobanner.order)
 * into Banner's cache, so WebBannerActivity and PlacementLoader can show them without waiting.
 * <p>
 * Per placement: HEAD on Banner.buildHeadRequestUrl; the answer names the banner in the
 * "banner_id" header and its version in "ETag". A banner whose file for that etag is already
 * cached is kept; otherwise GET Banner.buildGetRequestUrl(base, id) is saved. 204 or 404 means the
 * placement has no banner now (id Banner.NO_BANNER_ID).
 */
public class WebBannerPreloaderService extends BaseIntentService {
    private static final String TAG = Utils.getTag(WebBannerPreloaderService.class);

    static final String HEADER_BANNER_ID = "banner_id";
    static final String HEADER_ETAG = "ETag";

    private static final String EXTRA_PLACEMENT = "placement";
    /**
     * Used when the config gives no positive timeout (milliseconds).
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    /**
     * Set once every placement has been preloaded for the current config; onConfigUpdated clears
     * it.
     */
    private static volatile boolean sAllPreloaded = false;
    private static final HashMap<String, Object> sPlacementLocks = new HashMap<>();

    public WebBannerPreloaderService() {
        super("WebBannerPreloaderService");
    }

    /**
     * Preloads every placement once per config while web banners are on.
     */
    public static void startIfNeeded(Context context) {
        if (!sAllPreloaded && isEnabled(context)) {
            preloadAll(context);
        }
    }

    public static void onConfigUpdated(Context context) {
        sAllPreloaded = false;
        startIfNeeded(context);
    }

    public static void preloadAll(Context context) {
        Utils.startServiceSafe(context, new Intent(context, WebBannerPreloaderService.class));
    }

    public static void preloadPlacement(Context context, String placement) {
        Intent intent = new Intent(context, WebBannerPreloaderService.class);
        intent.putExtra(EXTRA_PLACEMENT, placement);
        Utils.startServiceSafe(context, intent);
    }

    private static boolean isEnabled(Context context) {
        return (Settings.isWebProBanner(context) || Settings.isOnLaunchActive(context))
                && !Utils.isEmpty(Settings.getWebProBannerBaseUrl(context));
    }

    private static Object getLock(String placement) {
        synchronized (sPlacementLocks) {
            Object lock = sPlacementLocks.get(placement);
            if (lock == null) {
                lock = new Object();
                sPlacementLocks.put(placement, lock);
            }
            return lock;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        final String placement = intent != null ? intent.getStringExtra(EXTRA_PLACEMENT) : null;
        if (placement != null) {
            preloadPlacementLocked(context, placement);
            return;
        }
        final String[] placements = Settings.getPlacementsPreloadOrder(context);
        boolean all = true;
        if (placements != null) {
            for (String item : placements) {
                if (!Utils.isEmpty(item)) {
                    all &= preloadPlacementLocked(context, item);
                }
            }
        }
        sAllPreloaded = all;
    }

    /**
     * Preloads one placement on the calling thread; one preload per placement at a time. Returns
     * false when the server could not be asked or the banner could not be saved.
     */
    public static boolean preloadPlacementLocked(Context context, String placement) {
        synchronized (getLock(placement)) {
            try {
                return preload(context.getApplicationContext(), new Banner(placement));
            } catch (Throwable e) {
                Log.e(TAG, "placement=" + placement, e);
                return false;
            }
        }
    }

    private static boolean preload(Context context, Banner banner) throws Exception {
        final String baseUrl = Settings.getWebProBannerBaseUrl(context);
        final String headUrl = banner.buildHeadRequestUrl(context);
        if (Utils.isEmpty(baseUrl) || headUrl == null) {
            return false;
        }
        int timeout = Settings.getWebProBannerRequestTimeout(context);
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MILLIS;
        }
        final OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getDefaultClient(), timeout, timeout);

        final String id;
        String etag;
        Response head = null;
        try {
            head = client.newCall(new Request.Builder().url(headUrl).head().build()).execute();
            if (head.code() == 204 || head.code() == 404) {
                banner.setIdAndEtag(context, Banner.NO_BANNER_ID, null);
                return true;
            }
            if (!head.isSuccessful()) {
                Log.w(TAG, "HEAD " + headUrl + ": " + head.code());
                return false;
            }
            id = head.header(HEADER_BANNER_ID);
            etag = head.header(HEADER_ETAG);
        } finally {
            Utils.closeSilently(head);
        }
        if (Utils.isEmpty(id)) {
            return false;
        }
        if (Utils.isEmpty(etag)) {
            etag = id;
        }
        // The quotes of an HTTP entity tag are not part of the file name.
        etag = etag.replace("\"", "").replace('/', '_');

        final Banner.BannerInfo info = banner.getBannerInfo(context);
        if (info != null && id.equals(info.id) && etag.equals(info.etag)
                && info.cacheFile != null && info.cacheFile.exists()) {
            return true;
        }

        final File tmp = File.createTempFile("banner", ".html", Banner.getCacheFile(context, etag).getParentFile());
        Response get = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            get = client.newCall(new Request.Builder().url(Banner.buildGetRequestUrl(baseUrl, id)).get().build()).execute();
            if (!get.isSuccessful()) {
                Log.w(TAG, "GET banner " + id + ": " + get.code());
                return false;
            }
            ResponseBody body = get.body();
            if (body == null) {
                return false;
            }
            in = body.byteStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            return banner.setIdEtagCache(context, id, etag, tmp);
        } finally {
            Utils.closeQuietly(out);
            Utils.closeQuietly(in);
            Utils.closeSilently(get);
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }
}
