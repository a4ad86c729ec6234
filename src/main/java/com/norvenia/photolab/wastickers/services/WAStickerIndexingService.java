/*
 * Renders sticker images to files for the sticker content provider and triggers its reload.
 * enqueueIndexing schedules a job whose work is a call with method "refresh" on the provider's
 * refresh URI, which reloads the packs and rebuilds the provider's URI routes. renderStickerFile
 * uses Glide to draw an image as a center-cropped, rounded square and stores it in an integration
 * subdirectory of the cache directory. A file that already exists and reaches the size threshold
 * is reused. clearCache empties that directory.
 */
package com.norvenia.photolab.wastickers.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.provider.WAWhatsAppStickerContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WAStickerIndexingService extends JobIntentService {
    private static final String logTag = Utils.getTag(WAStickerIndexingService.class);

    public static void enqueueIndexing(@NonNull Context context) {
        Intent service = new Intent();

        ComponentName cn = new ComponentName(context, WAStickerIndexingService.class);
        // JobIntentService requires one fixed job id per service class, so every enqueue uses the
        // same id.
        JobIntentService.enqueueWork(context, cn, 42544, service);
    }

    @Override
    protected final void onHandleWork(@NonNull Intent intent) {
        try {
            // A failing refresh is only printed.
            getContentResolver().call(WAWhatsAppStickerContentProvider.refreshUri, "refresh", null, null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // non UI thread only!!!
    public static File renderStickerFile(@NonNull Context context, @NonNull WAImage image, boolean tray) throws FileNotFoundException, UnsupportedEncodingException {
        // The name is the URL-encoded remote URI plus .png for tray or .webp otherwise, so a
        // remote URI a/b becomes a%2Fb.webp, and the tray and sticker renders of one image are
        // separate files.
        String fileName = URLEncoder.encode(image.remoteUri, "utf-8") + (tray ? ".png" : ".webp");
        File file = new File(getIndexingDir(context), fileName);
        // A file of 100 bytes or more is reused without rendering; a smaller one is treated as
        // incomplete and rendered again.
        if (!file.exists() || file.length() < 100 /* minimal render file size */ ) {
            RequestManager glide = Glide.with(context);
            // Glide's disk and memory caches are bypassed; output is 96 px square for a tray icon
            // and 512 px for a sticker.
            FutureTarget<Bitmap> target = glide.asBitmap()
                        .load(image.getUri())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                    .transform(new Transformation[]{
                            new CenterCrop(),
                            new RoundedCorners(Utils.dpToPx(24))
                    })
                    .submit(tray ? 96 : 512, tray ? 96 : 512);

            // Creates or truncates the file before the bitmap is ready, and throws
            // FileNotFoundException if it cannot be opened.
            FileOutputStream fos = new FileOutputStream(file);

            try {
                // get() blocks until Glide delivers the bitmap, which is why this must run off the
                // UI thread; quality 80 affects WEBP, while PNG is lossless and ignores it.
                target.get().compress(tray ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP, 80, fos);
            } catch (Throwable th) {
                AnalyticsUtils.logException(th, context);
                th.printStackTrace();
                // Any rendering failure is logged to analytics and rethrown as
                // IllegalStateException.
                throw new IllegalStateException(th);
            }finally {
                Utils.closeQuietly(fos);
                // Runs on every outcome, closing the stream and releasing the Glide request.
                glide.clear(target);
            }
        }

        return file;
    }

    private static File getIndexingDir(Context context) {
        // The integration subdirectory of the app cache directory, created when it is absent.
        File dir = new File(Utils.getCacheDir(context), "integration");
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        return dir;
    }

    @WorkerThread
    public static void clearCache(@NonNull Context context) {
        // Only direct entries are deleted; a non-empty subdirectory cannot be deleted by
        // File.delete and is only logged.
        File[] files = getIndexingDir(context).listFiles();

        if (Utils.isArrayEmpty(files)) {
            return;
        }

        for (File file : files) {
            if (!file.delete()) {
                Log.e(logTag, "Whatsapp cached file was not deleted: " + file.getAbsolutePath());
            }
        }
    }
}
