/*
 * Tracks web banners per placement and keeps their state in several stores. A shown-placements
 * preferences file holds, per placement, a JSON array of up to 20 recently shown banner ids;
 * preloadNext appends to it and buildHeadRequestUrl sends it back as already_shown parameters.
 * Preferences named by TAG hold the current id and etag, which setIdEtagCache saves only after a
 * downloaded file is moved into the cache as etag.html, so getBannerInfo can read all three back.
 * A bundled list.json in assets maps placements to localized built-in HTML files and is parsed
 * once per process.
 */
package com.norvenia.photolab.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class Banner implements Parcelable {
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String TAG = Utils.getShortTag(Banner.class);
    public static final String EXTRA = Banner.class.getName();

    /**
     * Upper bound on each placement's shown-id history; the oldest id is dropped to make room.
     */
    private static final int SHOWN_PLACEMENTS_COUNT_MAX = 20;
    public static final String BUILT_IN_BANNER_ID = "built_in";
    public static final String NO_BANNER_ID = "-1";

    private static final String ASSETS_DIR = "goprobanner";
    private static final String CACHE_DIR = "placements";
    private static final String HTML_FILE_EXTENSION = ".html";
    private static final String ASSETS_LIST_FILE_NAME = "list.json";

    private static final String PREFS_ID_PREFIX = "id_";
    private static final String PREFS_ETAG_PREFIX = "etag_";
    private static final String PLACEMENT_QUERY_PARAMETER_NAME = "placement";

    private static final String SHOWN_PLACEMENTS_PREFS_FILE = "shown_placements";

    /**
     * Serializes every read-modify-write of the shown-placements file across all Banner instances,
     * because each call reads the JSON, edits it and writes it back.
     */
    private static final Object sWriteShownPlacementLock = new Object();
    private static final Object sAssetsMapPlacementEtagLock = new Object();
    /**
     * Volatile so that the double-checked load in getAssetsFileMap publishes a fully built map to
     * other threads. It stays null until a load succeeds.
     */
    private static volatile Map<String, LocalizedString> sAssetsMapPlacementEtag;

    private final String mPlacement;

    public Banner(String placement) {
        mPlacement = placement;
    }

    /**
     * Reads back the single string that writeToParcel wrote; the class loader is not used.
     */
    Banner(Parcel in, ClassLoader loader) {
        this(in.readString());
    }

    public String getPlacement() {
        return mPlacement;
    }

    public static boolean isActive(Context context, String placement) {
        // on_launch has its own switch, and every other placement follows the web pro banner
        // setting.
        return "on_launch".equals(placement) ? Settings.isOnLaunchActive(context) : Settings.isWebProBanner(context);
    }

    public boolean isActive(Context context) {
        return isActive(context, mPlacement);
    }

    public void preloadNext(Context context, String bannerId) {
        // An empty id skips the history update, but the preload below still runs.
        if (!Utils.isEmpty(bannerId)) {
            try {
                synchronized (sWriteShownPlacementLock) {
                    SharedPreferences shownPlacementPref = context.getSharedPreferences(SHOWN_PLACEMENTS_PREFS_FILE, Context.MODE_PRIVATE);
                    String shownIds = shownPlacementPref.getString(mPlacement, null);
                    JsonArray jsonArray;
                    if (Utils.isEmpty(shownIds)) {
                        jsonArray = new JsonArray();
                    } else {
                        jsonArray = new JsonParser().parse(shownIds).getAsJsonArray();
                        // With a history of 20 ids, a to t, and a new id u, a is removed and u is
                        // appended, keeping 20. If u equals the last stored id, jsonArray becomes
                        // null and nothing is written.
                        int lastPosition = jsonArray.size() - 1;
                        String lastShownBanner = jsonArray.get(lastPosition).getAsString();
                        // the same banner as the last one is not stored twice
                        if (bannerId.equals(lastShownBanner)) {
                            jsonArray = null;
                        } else if (jsonArray.size() >= SHOWN_PLACEMENTS_COUNT_MAX) {
                            jsonArray.remove(0);
                        }
                    }

                    if (jsonArray != null) {
                        jsonArray.add(bannerId);
                        final String jsonString = jsonArray.toString();
                        SharedPreferences.Editor e = shownPlacementPref.edit()
                                .putString(mPlacement, jsonString);
                        // apply writes to disk asynchronously, while reads through the same
                        // preferences see the new value at once.
                        e.apply();
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as unparsable stored JSON, is logged and swallowed so that the
                // preload still happens.
                e.printStackTrace();
                AnalyticsUtils.logException(e, context);
            }
        }

        WebBannerPreloaderService.preloadPlacement(context, mPlacement);
    }

    public String buildHeadRequestUrl(Context context) {
        final String baseUrl = Settings.getWebProBannerBaseUrl(context);
        if (Utils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder uriBuilder = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter(PLACEMENT_QUERY_PARAMETER_NAME, mPlacement);

        try {
            synchronized (sWriteShownPlacementLock) {
                SharedPreferences shownPlacementPref = context.getSharedPreferences(SHOWN_PLACEMENTS_PREFS_FILE, Context.MODE_PRIVATE);
                String shownIds = shownPlacementPref.getString(mPlacement, null);
                if (!Utils.isEmpty(shownIds)) {
                    JsonArray jsonArray = new JsonParser().parse(shownIds).getAsJsonArray();
                    // A history of ["7","9"] adds already_shown[0]=7 and already_shown[1]=9 after
                    // the placement parameter. The lock keeps this read from interleaving with a
                    // write in preloadNext.
                    for (int i = 0,size = jsonArray.size(); i < size; i++) {
                        String shownId = jsonArray.get(i).getAsString();
                        uriBuilder.appendQueryParameter("already_shown[" + i + "]", shownId);
                    }
                }
            }
        } catch (Throwable e) {
            // On a read error the URL is still built with whatever parameters were appended before
            // it.
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }

        return AnalyticsDeviceInfo.getInstance(context)
                .addUriParams(context, uriBuilder)
                .build()
                .toString();
    }

    /**
     * Only the keyboard placement is shown to pro users, and a null banner gives false.
     */
    public static boolean isShowToProUsers(Banner banner) {
        return banner != null && "keyboard".equals(banner.getPlacement());
    }

    /**
     * Adds the path segments id and the banner id, so a base ending in /banner with id 42 gives
     * .../banner/id/42.
     */
    public static String buildGetRequestUrl(String baseUrl, String id) {
        return Uri.parse(baseUrl)
                .buildUpon()
                .appendPath("id")
                .appendPath(id)
                .build()
                .toString();
    }

    public boolean hasAssetsFile(Context context) {
        // True only when the assets list loaded and has an entry for this placement.
        Map<String, LocalizedString> map = getAssetsFileMap(context);
        return map != null && map.containsKey(mPlacement);
    }

    /**
     * Checks that one of the placement's localized file names is exactly id.html, the same name
     * buildAssetsWebLink(String) points at.
     */
    public static boolean hasAssetsFile(Context context, String placement, String id) {
        boolean result = false;

        Map<String, LocalizedString> map = getAssetsFileMap(context);
        if (map != null) {
            LocalizedString ls = map.get(placement);
            result = ls != null && ls.containsValue(id + HTML_FILE_EXTENSION);
        }

        return result;
    }

    /**
     * Null when the list failed to load, is empty or lacks the placement; otherwise the name
     * LocalizedString picks for the context.
     */
    public static String getAssetsFileName(Context context, String placement) {
        String fileName = null;

        Map<String, LocalizedString> map = getAssetsFileMap(context);
        if (!Utils.isEmpty(map)) {
            LocalizedString ls = map.get(placement);
            if (ls != null) {
                fileName = ls.getLocalized(context);
            }
        }

        return fileName;
    }

    /**
     * Uses double-checked locking. Only the first caller to find the field null parses
     * assets/goprobanner/list.json with Gson; the others wait on the lock and then read the stored
     * map. A failed parse leaves the field null and returns null, so the next call tries again.
     */
    public static Map<String, LocalizedString> getAssetsFileMap(Context context) {
        if (null == sAssetsMapPlacementEtag) {
            synchronized (sAssetsMapPlacementEtagLock) {
                if (null == sAssetsMapPlacementEtag) {
                    InputStream input = null;
                    InputStreamReader ir = null;
                    BufferedReader br = null;

                    Map<String, LocalizedString> map = null;
                    try {
                        input = context.getAssets().open(ASSETS_DIR + File.separator + ASSETS_LIST_FILE_NAME);
                        ir = new InputStreamReader(input);
                        br = new BufferedReader(ir);

                        Type type = new TypeToken<Map<String, LocalizedString>>() {}.getType();
                        map = new Gson().fromJson(br, type);

                        sAssetsMapPlacementEtag = Collections.unmodifiableMap(map);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, context);
                    } finally {
                        Utils.closeQuietly(br);
                        Utils.closeQuietly(ir);
                        Utils.closeQuietly(input);
                    }

                    return map;
                }
            }
        }

        return sAssetsMapPlacementEtag;
    }

    public String buildAssetsWebLink(Context context) {
        return "file:///android_asset/" + ASSETS_DIR + File.separator + getAssetsFileName(context, mPlacement);
    }

    public static String buildAssetsWebLink(String bannerId) {
        return "file:///android_asset/" + ASSETS_DIR + File.separator + bannerId + HTML_FILE_EXTENSION;
    }

    /**
     * The id lives under id_ plus the placement and the etag under etag_ plus the placement, in
     * the preferences named TAG. The synchronized methods lock only this Banner instance.
     */
    synchronized private String getId(Context context) {
        //noinspection ConstantConditions
        return context
                .getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(PREFS_ID_PREFIX + mPlacement, null);
    }

    synchronized private String getEtag(Context context) {
        //noinspection ConstantConditions
        return context
                .getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(PREFS_ETAG_PREFIX + mPlacement, null);
    }

    /**
     * Returns null when no id is stored. With an id but an empty etag, the cacheFile in the result
     * is null. IOException can come from resolving the cache directory.
     */
    synchronized public Banner.BannerInfo getBannerInfo(Context context) throws IOException {
        String id = getId(context);
        if (id == null) {
            return null;
        }
        String etag = getEtag(context);
        File file = getCacheFile(context, etag);
        return new Banner.BannerInfo(id, etag, file);
    }

    /**
     * Both values go into one editor, so they are applied together.
     */
    @SuppressLint("CommitPrefEdits")
    public void setIdAndEtag(Context context, String id, String etag) {
        //noinspection ConstantConditions
        context
                .getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFS_ID_PREFIX + mPlacement, id)
                .putString(PREFS_ETAG_PREFIX + mPlacement, etag)
                .apply();
    }

    /**
     * Files are keyed by etag alone, so etag abc maps to abc.html in the placements cache
     * subdirectory whatever the placement. An empty etag gives null.
     */
    public static File getCacheFile(Context context, String etag) throws IOException {
        if (Utils.isEmpty(etag)) {
            return null;
        }

        File dir = Utils.getCacheSubdirectory(context, CACHE_DIR);
        //noinspection ConstantConditions
        return new File(dir, etag + HTML_FILE_EXTENSION);
    }

    /**
     * The file is placed first, and the id and etag are stored only if that succeeds, so a failed
     * move or copy leaves the previous id and etag in place.
     */
    synchronized public boolean setIdEtagCache(Context context, String id, String etag, File tmpFile) {
        if (setCacheFile(context, tmpFile, etag)) {
            setIdAndEtag(context, id, etag);
            return true;
        }
        return false;
    }

    public boolean hasCacheFile(Context context) {
        boolean result = false;
        try {
            File cacheFile = getCacheFile(context);
            // False when no etag is stored, the file is absent, or any error occurs.
            result = cacheFile != null && cacheFile.exists();
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
        return result;
    }

    public File getCacheFile(Context context) throws IOException {
        return getCacheFile(context, getEtag(context));
    }

    /**
     * Tries a rename first, which can fail, for example across file systems. A false result or an
     * exception there falls through to copying.
     */
    synchronized private boolean setCacheFile(Context context, File tmpHtml, String etag) {
        File saveTo = null;
        try {
            saveTo = getCacheFile(context, etag);
            if (!tmpHtml.renameTo(saveTo)) {
                throw new IOException(tmpHtml + " renameTo " + saveTo + " is failed");
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "placement=" + mPlacement, e);
            AnalyticsUtils.logException(e, context);
        }

        // renaming failed, fall back to copying
        FileInputStream in = null;
        try {
            in = new FileInputStream(tmpHtml);
            // After a copy, the temporary file stays where it was; only the rename path moves it.
            Utils.copyStreamToFile(in, saveTo);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "placement=" + mPlacement, t);
            AnalyticsUtils.logException(t, context);
        } finally {
            Utils.closeQuietly(in);
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the placement crosses the Parcel. Ids, etags and cache files are looked up again
        // through a Context.
        dest.writeString(mPlacement);
    }

    public static final ClassLoaderCreator<Banner> CREATOR = new ClassLoaderCreator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel source, ClassLoader loader) {
            return new Banner(source, loader);
        }

        @Override
        public Banner createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    /**
     * Snapshot of a placement's stored id, etag and cache file at the moment getBannerInfo ran;
     * cacheFile is null when the etag is empty.
     */
    public static class BannerInfo {
        public final String id;
        public final String etag;
        public final File cacheFile;

        BannerInfo(String id, String etag, File cacheFile) {
            this.id = id;
            this.etag = etag;
            this.cacheFile = cacheFile;
        }
    }
}
