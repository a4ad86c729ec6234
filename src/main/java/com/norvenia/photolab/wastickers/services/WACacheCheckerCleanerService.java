/*
 * Background service that, unless started in check-only mode, deletes the rendered integration
 * files and every wastkr_ media file in the cache directory whose name no stored sticker image's
 * cache URI uses. In both modes it then prunes image entries from the WAStickersModel and saves
 * the model. The keep set is built from the model before the directory is listed, and
 * WACacheFileFilter applies it. Errors in either phase are reported to analytics and printed, and
 * do not stop the other phase.
 */
package com.norvenia.photolab.wastickers.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.services.BaseIntentService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickersModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// checks cached sticker images & cleans unused ones
public class WACacheCheckerCleanerService extends BaseIntentService {
    static final String logTag = Utils.getTag(WACacheCheckerCleanerService.class);

    public WACacheCheckerCleanerService() {
        super(logTag);
    }

    /**
     * With checkOnly true no files are deleted and only the model pruning runs.
     */
    public static void start(@NonNull Context context, boolean checkOnly) {
        Intent service = new Intent(context, WACacheCheckerCleanerService.class);
        service.putExtra("check_only", checkOnly);
        Utils.startServiceSafely(context, service);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent or a missing extra defaults to check-only, so file deletion happens only
        // when it is explicitly requested.
        boolean checkOnly = intent == null || intent.getBooleanExtra("check_only", true);

        if (!checkOnly) {
            try {
                File cacheDir = Utils.getCacheDir(this);
                if (cacheDir.isDirectory()) {
                    // Empties the integration subdirectory; the provider re-renders those files
                    // when they are next requested.
                    WAStickerIndexingService.clearCache(this);

                    WAStickersModel model = WAStickersModel.getCurrent(this);
                    // Holds bare file names, the last path segment of each cache URI, e.g. a cache
                    // URI ending in /wastkr_1.png adds wastkr_1.png.
                    HashSet<String> keep = new HashSet<>();
                    if (!Utils.isMapEmpty(model.stickerImages)) {
                        // Iterates over a snapshot of the map's values rather than the live
                        // collection.
                        for (WAImage image : new ArrayList<>(model.stickerImages.values())) {
                            if (image != null && !Utils.isTextEmpty(image.cacheUri)) {
                                keep.add(Utils.parseUri(image.cacheUri).getLastPathSegment());
                            }
                        }
                    }

                    // Every "wastkr_" media file in the cache directory that the model does not
                    // name is selected.
                    File[] files = cacheDir.listFiles(new WACacheFileFilter(this, keep));
                    if (!Utils.isArrayEmpty(files)) {
                        for (File file : files) {
                            // A file that cannot be deleted is only logged and the loop continues.
                            if (!file.delete()) {
                                Log.e(logTag, "WAStickers cached file was not deleted: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                AnalyticsUtils.logException(th, this);
                th.printStackTrace();
            }
        }

        // Runs in both modes, after any file deletion.
        pruneStaleImages();
    }

    private void pruneStaleImages() {
        try {
            WAStickersModel model = WAStickersModel.getCurrent(this);
            // Works on a copy; the keys still in it after the loop are the ones removed from the
            // model below.
            Map<String, WAImage> stickerImages = Utils.isMapEmpty(model.stickerImages) ? new HashMap<>() : new HashMap<>(model.stickerImages);
            for (Iterator<Map.Entry<String, WAImage>> iterator = stickerImages.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, WAImage> entry = iterator.next();
                WAImage image = entry.getValue();

                // Entries for which isImageMissing returns true are dropped from the copy, so they
                // stay in the model; all other entries remain in the copy.
                if (isImageMissing(image)) {
                    iterator.remove();
                } else {
                    new StringBuilder("WASticker sticker image not exists: ").append(image).append("; for ").append(entry.getKey());
                }
            }

            WAImage defaultImage = model.defaultImage;
            // Holds the negation of isImageMissing for the default image; when it is true the
            // whole model is cleared instead of removing single keys.
            boolean defaultImageMissed = !isImageMissing(defaultImage);

            // Nothing left in the copy and no clearing needed: return without saving.
            if (Utils.isMapEmpty(stickerImages) && !defaultImageMissed) {
                return;
            } else if (defaultImageMissed) {
                model.clear();
                new StringBuilder("WASticker image not exists: ").append(defaultImage);
            } else {
                // Removes from the model each key left in the copy.
                for (String key : stickerImages.keySet()) {
                    if (!Utils.isMapEmpty(model.stickerImages)) {
                        model.stickerImages.remove(key);
                    }
                }
            }

            // Saved synchronously after either the model was cleared or keys were removed.
            WAStickersModel.saveSync(this, model);
        } catch (Throwable th) {
            AnalyticsUtils.logException(th, this);
            th.printStackTrace();
        }
    }

    /**
     * Returns false for null and for images without a source URI, and true for empty images.
     * Otherwise it returns true when the cache URI, or a source URI that Utils.isValidUri rejects,
     * points at a regular file longer than 100 bytes.
     */
    private static boolean isImageMissing(WAImage image) {
        if (image == null) {
            return false;
        }

        if (image.isEmpty()) {
            return true;
        }

        if (Utils.isTextEmpty(image.sourceUri)) {
            return false;
        }

        if (!Utils.isTextEmpty(image.cacheUri) && isCachedFileValid(Utils.parseUri(image.cacheUri))) {
            return true;
        }

        Uri uri = Utils.parseUri(image.sourceUri);
        return !Utils.isValidUri(uri) && isCachedFileValid(uri);
    }

    private static boolean isCachedFileValid(Uri uri) {
        try {
            File file = new File(uri.getPath());
            // Exactly 100 bytes still counts as invalid; 101 bytes is the smallest accepted size.
            return file.isFile() && file.exists() && file.length() > 100; //minimal file size
        } catch (Throwable th) {
            return false;
        }
    }
}
