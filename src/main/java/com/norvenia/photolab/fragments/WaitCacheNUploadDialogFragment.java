/*
 * A modal progress dialog that binds to the CacheAndUpload service and starts a worker thread. The
 * worker fills in each CropNRotateModel's cache uri and, when wait_upload is set, its remote uri
 * and size, within a 30-second budget counted from newInstance. The worker gets the bound service
 * from UploaderServiceConnector through wait/notify. It posts its outcome to the main looper,
 * where it is held in pendingRunnable while the fragment is paused. The callback is a plain field,
 * not an argument, so a recreated instance has none until setCallback is called. onDestroy
 * interrupts the worker and unbinds.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.concurrent.TimeUnit;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.util.ArrayList;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import java.util.Arrays;
import java.util.Map;

public class WaitCacheNUploadDialogFragment extends BaseDialogFragment {
    /**
     * Also used as the fragment-manager tag, which is how setCallback finds the shown instance.
     */
    static final String logTag = Utils.getShortTag(WaitCacheNUploadDialogFragment.class);
    /**
     * Measured against start_uptime stored at creation, so time spent before onCreateView, or
     * across recreation, counts against this budget.
     */
    static final long maxProcessingTime = TimeUnit.SECONDS.toMillis(30); // 30 sec. limit per all processing stages

    private Thread workerThread;
    WaitCacheNUploadDialogFragment.Callback callback;
    /**
     * Written on the main thread by onPause and onResume and read there by the delivery runnable,
     * which parks itself in pendingRunnable while this is true.
     */
    boolean paused;
    Runnable pendingRunnable;

    /**
     * One connector per fragment: it is the binding handed to bindService and unbindService, and
     * the object the worker waits on for the service.
     */
    final WaitCacheNUploadDialogFragment.UploaderServiceConnector uploaderServiceConnector =
            new WaitCacheNUploadDialogFragment.UploaderServiceConnector(this);

    public static WaitCacheNUploadDialogFragment newInstance(FragmentActivity activity,
                                                             boolean waitUpload,
                                                             double sessionId,
                                                             CropNRotateModel[] models,
                                                             WaitCacheNUploadDialogFragment.Callback callback) {
        // Returns null for a dead activity, so callers must check the result.
        if (Utils.isActivityDead(activity)) return null;

        WaitCacheNUploadDialogFragment fragment = new WaitCacheNUploadDialogFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        args.putBoolean("wait_upload", waitUpload);
        // Uses the uptime clock, the same one ProcessRunnable subtracts from to get the remaining
        // budget.
        args.putLong("start_uptime", SystemClock.uptimeMillis());
        args.putDouble("session_id", sessionId);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(args);
        Utils.showDialog(activity.getSupportFragmentManager(), fragment, logTag);
        return fragment;
    }

    /**
     * Does nothing when no dialog with logTag is shown; this is how a restored instance gets a
     * callback back.
     */
    public static void setCallback(FragmentActivity activity,
                                   WaitCacheNUploadDialogFragment.Callback callback) {
        if (Utils.isActivityDead(activity)) return;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(logTag);
        if (fragment instanceof WaitCacheNUploadDialogFragment) {
            ((WaitCacheNUploadDialogFragment) fragment).callback = callback;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        View contentView = LayoutInflater.from(context).inflate(R.layout.wait_progressbar, null, false);
        ResultProgressFragment.tintProgressBar(context, (ProgressBar) contentView.findViewById(android.R.id.progress));

        // Not cancelable and not closed by outside touches, so the dialog leaves only through a
        // dismissal from a delivered result or error.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog_Wait)
                .setCancelable(false)
                .setOnKeyListener(new WaitCacheNUploadDialogFragment$1(this, this))
                .setView(contentView).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        boolean hasError = false;
        boolean waitUpload = false;
        double sessionId = 0;
        long startUptime = 0;
        CropNRotateModel[] models = null;

        Log.i(logTag, "Bind to uploader service");
        Intent intent = new Intent(context, CacheAndUpload.class);
        // A failed bind shows a toast and marks the error, so no worker is started.
        if (!context.bindService(intent, uploaderServiceConnector, Context.BIND_AUTO_CREATE)) {
            Utils.showToast(context, R.string.error_can_not_process_now, ToastType.ERROR);
            hasError = true;
        }

        final Bundle args = getArguments();
        // Missing arguments or a failed bind both lead to dismissal instead of a worker.
        if (args != null && !hasError) {
            waitUpload = args.getBoolean("wait_upload");
            sessionId = args.getDouble("session_id");
            startUptime = args.getLong("start_uptime");
            models = Utils.getTypedArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
            hasError = false;
        } else {
            hasError = true;
        }

        if (hasError) {
            dismissAllowingStateLoss();
        } else {
            // Each call binds again and starts a new worker; only the latest thread is kept for
            // onDestroy to interrupt.
            workerThread = new Thread(new WaitCacheNUploadDialogFragment.ProcessRunnable(this, models, waitUpload, sessionId, startUptime));
            workerThread.start();
        }
        // The visible content comes from onCreateDialog; this view is whatever the base class
        // returns.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Re-runs a delivery that arrived while paused; that runnable checks the fragment state
        // again before acting.
        if (pendingRunnable != null) pendingRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null) {
            if (workerThread.getState() != Thread.State.TERMINATED) {
                // The interrupt wakes a worker blocked in awaitUploader and makes postError skip
                // posting, so no callback fires after destruction.
                workerThread.interrupt();
            }
            workerThread = null;
        }
        try {
            // unbindService throws IllegalArgumentException for a connection that was never
            // registered, for example after a failed bind; the catch absorbs it.
            getContext().unbindService(uploaderServiceConnector);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    static class UploaderServiceConnector implements ServiceConnection {
        private volatile CacheAndUpload uploader;

        final WaitCacheNUploadDialogFragment fragment;

        UploaderServiceConnector(WaitCacheNUploadDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(WaitCacheNUploadDialogFragment.logTag, "UploaderServiceConnector connected");
            // Stores the service under the monitor and calls notifyAll, which wakes a worker
            // blocked in awaitUploader.
            synchronized (this) {
                CacheAndUpload.UploaderBinder binder = (CacheAndUpload.UploaderBinder) service;
                this.uploader = binder.service;
                notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        // Blocks until the service is connected
        final CacheAndUpload awaitUploader() {
            synchronized (this) {
                Log.i(WaitCacheNUploadDialogFragment.logTag, "Waiting for connection to uploader service...");
                while (this.uploader == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return this.uploader;
                    }
                }
            }
            return this.uploader;
        }
    }

    public interface Callback {
        /**
         * Called on the main thread with the worker's list, in which entries have been replaced by
         * their resolved copies.
         */
        void onModelsReady(ArrayList<CropNRotateModel> models);
    }

    /**
     * Worker body. It resolves models first from RecentImageSource alone; if any remain, it waits
     * for the service, then resolves again with the service results. Every failure, including
     * timeouts, ends in postError with the throwable.
     */
    static class ProcessRunnable implements Runnable {
        private CacheAndUpload uploader;
        final WaitCacheNUploadDialogFragment fragment;
        private final boolean waitUpload;
        final ArrayList<CropNRotateModel> models;
        private final double sessionId;
        private final long startUptime;

        public ProcessRunnable(WaitCacheNUploadDialogFragment fragment, CropNRotateModel[] models, boolean waitUpload, double sessionId, long startUptime) {
            this.fragment = fragment;
            this.waitUpload = waitUpload;
            // resolveModels replaces entries in this list by index, and this same list is handed
            // to the callback.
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
                // Example: started at 10,000 ms and now 25,000 ms leaves 15,000 ms; at 45,000 ms
                // it is -5,000 and this throws. A value above the budget means the start time is
                // later than now, for example after uptime restarted at boot.
                long remains = WaitCacheNUploadDialogFragment.maxProcessingTime - (SystemClock.uptimeMillis() - this.startUptime);
                if (remains < 0 || remains > WaitCacheNUploadDialogFragment.maxProcessingTime) {
                    throw new InterruptedException("Timeout MAX_PROCESSING_TIME");
                }
                RecentImageSource recent = RecentImageSource.getInstance(this.fragment.getContext());
                // If everything is already resolved from recent records, success is posted (a null
                // error) without waiting for the service.
                if (resolveModels(recent, null)) {
                    postError(null);
                    return;
                }
                if (this.uploader == null) {
                    this.uploader = this.fragment.uploaderServiceConnector.awaitUploader();
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
                        return;
                    }
                }
                // Computed again because awaitUploader can block for an unbounded time; here zero
                // also counts as a timeout.
                remains = WaitCacheNUploadDialogFragment.maxProcessingTime - (SystemClock.uptimeMillis() - this.startUptime);
                if (remains <= 0) {
                    throw new InterruptedException("Timeout MAX_PROCESSING_TIME");
                }
                // Both calls are bounded by the remaining budget; wait_upload selects the call
                // that also waits for uploads.
                if (this.waitUpload) {
                    completeCacheResults = this.uploader.awaitAndGetResults(remains);
                } else {
                    completeCacheResults = this.uploader.getCompleteCacheResults(remains);
                }
                // A null map is treated as an interrupted wait and reported as an error.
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
                AnalyticsUtils.logException(throwable, this.fragment.getContext());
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
            // Keeps going after a failure, so models resolved in the first pass stay replaced in
            // the list for the second pass.
            boolean success = true;
            for (int i = 0; i < this.models.size(); i++) {
                CropNRotateModel model = this.models.get(i);
                // Models that already have a cache uri skip this lookup.
                if (model.uriPair.cache == null) {
                    SizedImageUri cacheSize = source.getRecentImage(model.uriPair.source.uri);
                    if (cacheSize == null && results != null) {
                        // Not cached yet, so the result of the uploader service is used
                        cacheSize = results.get(model.uriPair.source.uri);
                        // An entry with an empty uri counts as absent.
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
                    // Source size is filled in from the recent-image record only when it is
                    // missing.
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
                    // An absent or empty service result falls back to the stored upload record.
                    if (uploaded == null || Utils.isUriEmpty(uploaded.uri)) {
                        uploaded = source.getUploadedImage(model.uriPair.source.uri);
                        if (uploaded == null) {
                            // A model uploaded earlier keeps its remote uri, otherwise the upload failed
                            if (model.uriPair.remote == null || Utils.isUriEmpty(model.uriPair.remote.uri)) {
                                success = false;
                            }
                            // Skips the crop and remote update for this model.
                            continue;
                        }
                    }
                    // Without a crop rect, crop by the uploaded image size
                    RectF cropRect = model.cropNRotate.cropRect;
                    if (cropRect == null && uploaded.size != null && uploaded.size.width > 0 && uploaded.size.height > 0) {
                        cropRect = Utils.getCropRect(uploaded.size, 1.0f);
                    }
                    // The cropNRotate object is changed in place and reused by the new model, so
                    // the earlier model instance sees the change too.
                    model.cropNRotate.cropRect = cropRect;
                    // The uploaded image becomes the remote part of the pair.
                    model = new CropNRotateModel(new ImageUriPair(model.uriPair.source, model.uriPair.cache, uploaded), model.cropNRotate, model.isResult(), model.isFixed());
                    this.models.set(i, model);
                }
            }
            return success;
        }

        private void postError(Throwable error) {
            // An interrupted worker posts nothing, so a destroyed fragment gets no delivery.
            if (Thread.currentThread().isInterrupted()) {
                Log.i(WaitCacheNUploadDialogFragment.logTag, "Worker thread with sessionId " + this.sessionId + " is interrupted.");
                return;
            }
            // Posts to the main looper so the delivery touches the fragment and callback on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new WaitCacheNUploadDialogFragment$ProcessRunnable$1(this, error));
        }
    }
}
