/*
 * Deletes cached share files whose names start with "PhotoLab_app_" and carry a media extension,
 * skipping at most one file given as intent data that lies in the cache directory. Each match is
 * deleted on its own and failures are only logged. Any error during the run is reported to
 * analytics and swallowed.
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
 * Removes shared images from cache dir
 */
public class ShareCacheCleanerService extends BaseIntentService {
    private static final String TAG = Utils.getTag(ShareCacheCleanerService.class);

    public ShareCacheCleanerService() {
        super(TAG);
    }

    /**
     * No data is attached here, so excludeFileName is null on this path and every matching file is
     * deleted.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ShareCacheCleanerService.class);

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
            // An exclusion applies only when an intent carries a URI under the cache directory,
            // and only its last path segment is compared.
            final String excludeFileName = uri != null && uri.getPath().startsWith(Uri.fromFile(cacheDir).getPath()) ? uri.getLastPathSegment() : null;
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (Utils.isEmpty(filename) || filename.equals(excludeFileName)) {
                        return false;
                    }

                    // Both conditions must hold, so a file with that prefix is deleted only if
                    // FileExtension.hasMediaExtension accepts its name.
                    return filename.startsWith("PhotoLab_app_") && FileExtension.hasMediaExtension(filename);
                }
            };
            File[] files = cacheDir.listFiles(filter);
            if (Utils.isEmpty(files)) {
                return;
            }
            for (File file : files) {
                // A failed delete is logged, and the remaining files are still processed.
                final boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(TAG, "Share cached file was not deleted: " + file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the scan or deletes is reported and swallowed, so the service
            // never crashes.
            AnalyticsUtils.logException(e, this);
            e.printStackTrace();
        }
    }
}
