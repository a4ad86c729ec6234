package com.norvenia.photolab.fragments;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Resolves cache uris and, when waitUpload is set, remote uris for every model. This runs off the
 * main thread.
 */
class WaitCacheNUploadDialogFragment$ProcessRunnable implements Runnable {
    private CacheAndUpload uploader;
    final WaitCacheNUploadDialogFragment fragment;
    private final boolean waitUpload;
    final ArrayList<CropNRotateModel> models;
    private final double sessionId;
    private final long startUptime;

    public WaitCacheNUploadDialogFragment$ProcessRunnable(WaitCacheNUploadDialogFragment fragment, CropNRotateModel[] models, boolean waitUpload, double sessionId, long startUptime) {
        this.fragment = fragment;
        this.waitUpload = waitUpload;
        // Copied into a mutable list because resolveModels replaces entries in place.
        this.models = new ArrayList<>(Arrays.asList(models));
        this.sessionId = sessionId;
        this.startUptime = startUptime;
    }

    @Override
    public void run() {
        Map<Uri, SizedImageUri> completeCacheResults;
        try {
            if (Thread.currentThread().isInterrupted()) {
                Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
                return;
            }
            // Example: a dialog started 12 s ago leaves 30000 - 12000 = 18000 ms. A value above
            // the limit means the stored start lies after the current uptime, and that is treated
            // as a timeout too.
            long remains = WaitCacheNUploadDialogFragment.maxProcessingTime - (SystemClock.uptimeMillis() - this.startUptime);
            if (remains < 0 || remains > WaitCacheNUploadDialogFragment.maxProcessingTime) {
                throw new InterruptedException("Timeout MAX_PROCESSING_TIME");
            }
            RecentImageSource recent = RecentImageSource.getInstance(this.fragment.getContext());
            // First pass uses only the recent-image store. If everything is already known, the
            // result is delivered without waiting for the service.
            if (resolveModels(recent, null)) {
                postError(null);
                return;
            }
            if (this.uploader == null) {
                // Blocks until onServiceConnected supplies the service.
                this.uploader = this.fragment.uploaderServiceConnector.awaitUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
                    return;
                }
            }
            // Both waits are bounded by the time left in the shared budget.
            if (this.waitUpload) {
                completeCacheResults = this.uploader.awaitAndGetResults(remains);
            } else {
                completeCacheResults = this.uploader.getCompleteCacheResults(remains);
            }
            if (completeCacheResults == null) {
                Log.e(WaitCacheNUploadDialogFragment.logTag, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(this.fragment.getString(R.string.error_can_not_process_now));
            } else if (Thread.currentThread().isInterrupted()) {
                Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
                return;
            } else if (resolveModels(recent, completeCacheResults)) {
                postError(null);
                return;
            } else {
                throw new IllegalStateException(this.fragment.getString(R.string.error_can_not_process_now));
            }
        } catch (Throwable throwable) {
            // This also catches the timeout InterruptedException, so every failure reaches the
            // dialog.
            AnalyticsUtils.logError(throwable, this.fragment.getContext());
            postError(throwable);
        }
    }

    /**
     * try to resolve all models
     *
     * @param source  from where to take results
     * @param results uploaded results
     * @return true if all models were resolved
     */
    private boolean resolveModels(RecentImageSource source, Map<Uri, SizedImageUri> results) {
        boolean success = true;
        for (int i = 0; i < this.models.size(); i++) {
            CropNRotateModel model = this.models.get(i);
            if (model.uriPair.cache == null) {
                SizedImageUri cacheSize = source.getRecentImage(model.uriPair.source.uri);
                // The recent-image store takes precedence over the service results.
                if (cacheSize == null && results != null) {
                    // Not cached yet, so the result of the uploader service is used
                    cacheSize = results.get(model.uriPair.source.uri);
                    // An entry with an empty uri counts as missing.
                    if (cacheSize != null && Utils.isUriEmpty(cacheSize.uri)) {
                        cacheSize = null;
                    }
                }
                if (cacheSize == null) {
                    success = false;
                } else {
                    model = new CropNRotateModel(new ImageUriPair(model.uriPair.source, cacheSize.uri, model.uriPair.remote), model.cropNRotate, model.isResult(), model.isFixed());
                    this.models.set(i, model);
                }
            }
            if (this.waitUpload) {
                if (model.uriPair.source.size == null) {
                    SizedImageUri recentSize = source.getRecentImage(model.uriPair.source.uri);
                    if (!(recentSize == null || recentSize.size == null)) {
                        model = new CropNRotateModel(new ImageUriPair(new SizedImageUri(model.uriPair.source.uri, recentSize.size), model.uriPair.cache, model.uriPair.remote), model.cropNRotate, model.isResult(), model.isFixed());
                        this.models.set(i, model);
                    }
                }
                SizedImageUri uploaded;
                if (results == null) {
                    uploaded = null;
                } else {
                    uploaded = results.get(model.uriPair.source.uri);
                }
                // Service results come first, then the store's record of earlier uploads.
                if (uploaded == null || Utils.isUriEmpty(uploaded.uri)) {
                    uploaded = source.getUploadedImage(model.uriPair.source.uri);
                    if (uploaded == null) {
                        // A model uploaded earlier keeps its remote uri, otherwise the upload failed
                        if (model.uriPair.remote == null || Utils.isUriEmpty(model.uriPair.remote.uri)) {
                            success = false;
                        }
                        // The model keeps its existing remote, and its crop rect is left
                        // unchanged.
                        continue;
                    }
                }
                // Without a crop rect, crop by the uploaded image size
                RectF cropRect = model.cropNRotate.cropRect;
                // Only a positive width and height are used. Otherwise the crop rect stays null.
                if (cropRect == null && uploaded.size != null && uploaded.size.width > 0 && uploaded.size.height > 0) {
                    cropRect = Utils.getCropRect(uploaded.size, 1.0f);
                }
                // This writes into the cropNRotate object that the replacement model shares.
                model.cropNRotate.cropRect = cropRect;
                model = new CropNRotateModel(new ImageUriPair(model.uriPair.source, model.uriPair.cache, uploaded), model.cropNRotate, model.isResult(), model.isFixed());
                this.models.set(i, model);
            }
        }
        return success;
    }

    /**
     * A null error reports success, not failure.
     */
    private void postError(Throwable error) {
        // Once onDestroy has interrupted the worker, nothing is posted to the main thread.
        if (Thread.currentThread().isInterrupted()) {
            Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new WaitCacheNUploadDialogFragment$ProcessRunnable$1(this, error));
    }
}
