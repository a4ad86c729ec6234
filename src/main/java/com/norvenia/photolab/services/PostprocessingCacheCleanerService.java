/*
 * Deletes leftover postprocessing and "pp_" cache files from the app cache directory on a
 * background intent, sparing at most one file named by the intent data. The filter picks
 * candidates by name alone, and each match is then deleted one by one. Files that fail to delete
 * are logged and skipped. Any failure during the scan is reported to analytics instead of crashing
 * the service.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.FileExtension;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Removes postprocessing files from cache dir, except the one given as intent data
 */
public class PostprocessingCacheCleanerService extends BaseIntentService {
    private static final String TAG = Utils.getTag(PostprocessingCacheCleanerService.class);

    public PostprocessingCacheCleanerService() {
        super(TAG);
    }

    /**
     * The URI passed as intent data is spared only if its path lies under the cache directory;
     * otherwise every matching file is removed.
     */
    public static void start(Context context, Uri exceptUri) {
        Intent intent = new Intent(context, PostprocessingCacheCleanerService.class);
        intent.setData(exceptUri);

        Utils.startServiceSafely(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            File cacheDir = Utils.getCacheDir(this);
            if (!cacheDir.isDirectory()) {
                return;
            }
            Uri uri = intent == null ? null : intent.getData();
            final String excludeFileName = uri != null && uri.getPath().startsWith(Uri.fromFile(cacheDir).getPath()) ? uri.getLastPathSegment() : null;
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (Utils.isEmpty(filename) || filename.equals(excludeFileName)) {
                        return false;
                    }
                    // "postprocessing" is 14 characters, so index 14 holds the first digit. One
                    // digit plus ".jpg" gives length 19 ("postprocessing7.jpg"); two digits give
                    // 20 and also need index 15 to be a digit ("postprocessing42.gif").
                    int length = filename.length();
                    //"postprocessing" + one or two digits + ".jpg" / ".gif"
                    if (length == 19 || (length == 20 && Character.isDigit(filename.charAt(15))))
                        if (Character.isDigit(filename.charAt(14)))
                            if (filename.startsWith("postprocessing"))
                                if (filename.endsWith(".jpg") || filename.endsWith(".gif"))
                                    return true;

                    // other caches: "pp_" + media extension
                    return filename.startsWith("pp_") && FileExtension.hasMediaExtension(filename);
                }
            };
            // If nothing matched, or the listing is empty, the method returns without deleting
            // anything.
            File[] files = cacheDir.listFiles(filter);
            if (Utils.isEmpty(files)) {
                return;
            }
            for (File file : files) {
                // A failed delete is only logged, and the loop goes on with the remaining files.
                final boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(TAG, "Postprocessing cached file was not deleted: " + file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // Every Throwable, including runtime errors, is reported and swallowed, so one bad run
            // never takes the process down.
            AnalyticsUtils.logException(e, this);
            e.printStackTrace();
        }
    }
}
