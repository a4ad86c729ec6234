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

public class WaitCacheNUploadDialogFragment extends BaseDialogFragment {
    static final String logTag = Utils.getShortTag(WaitCacheNUploadDialogFragment.class);
    /**
     * Every stage together must finish within this budget, counted from when the dialog was
     * created rather than from when the worker starts.
     */
    static final long maxProcessingTime = TimeUnit.SECONDS.toMillis(30); // 30 sec. limit per all processing stages

    private Thread workerThread;
    WaitCacheNUploadDialogFragment$Callback callback;
    boolean paused;
    Runnable pendingRunnable;

    final WaitCacheNUploadDialogFragment$UploaderServiceConnector uploaderServiceConnector =
            new WaitCacheNUploadDialogFragment$UploaderServiceConnector(this);

    /**
     * Shows the dialog right away and returns it. Returns null without showing anything when the
     * activity is already dead, so callers must handle null.
     */
    public static WaitCacheNUploadDialogFragment newInstance(FragmentActivity activity,
                                                             boolean waitUpload,
                                                             double sessionId,
                                                             CropNRotateModel[] models,
                                                             WaitCacheNUploadDialogFragment$Callback callback) {
        if (Utils.isActivityDead(activity)) return null;

        WaitCacheNUploadDialogFragment fragment = new WaitCacheNUploadDialogFragment();
        // The callback is kept only in a field, not in the arguments. After the fragment is
        // recreated it stays null until setCallback attaches it again, and while it is null no
        // result is delivered.
        fragment.callback = callback;
        Bundle args = new Bundle();
        args.putBoolean("wait_upload", waitUpload);
        // Uptime is stored in the arguments so that a recreated fragment still measures against
        // the original start.
        args.putLong("start_uptime", SystemClock.uptimeMillis());
        args.putDouble("session_id", sessionId);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(args);
        Utils.showDialog(activity.getSupportFragmentManager(), fragment, logTag);
        return fragment;
    }

    /**
     * Re-attaches a callback to the dialog already shown, which is found by the same tag
     * newInstance passes to showDialog. Does nothing if no such dialog exists.
     */
    public static void setCallback(FragmentActivity activity,
                                   WaitCacheNUploadDialogFragment$Callback callback) {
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

        // Not cancelable, even by touching outside. Back presses go through the listener, which
        // forwards them to the activity.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog_Wait)
                .setCancelable(false)
                .a(new WaitCacheNUploadDialogFragment$1(this, this))
                .a(contentView).a();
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
        // Bound here and unbound in onDestroy. If binding fails, an error toast is shown and the
        // dialog dismisses itself without starting a worker.
        if (!context.bindService(intent, uploaderServiceConnector, Context.BIND_AUTO_CREATE)) {
            Utils.showToast(context, R.string.error_can_not_process_now, ToastType.ERROR);
            hasError = true;
        }

        final Bundle args = getArguments();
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
            // Each view creation starts its own worker. onDestroy interrupts it.
            workerThread = new Thread(new WaitCacheNUploadDialogFragment$ProcessRunnable(this, models, waitUpload, sessionId, startUptime));
            workerThread.start();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // While paused, results from the worker are stored in pendingRunnable instead of being
        // applied.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Replays a result that arrived while the fragment was paused.
        if (pendingRunnable != null) pendingRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null) {
            if (workerThread.getState() != Thread.State.TERMINATED) {
                // The worker checks its interrupt flag before posting, so a destroyed fragment
                // receives no result.
                workerThread.interrupt();
            }
            workerThread = null;
        }
        // Also reached when binding failed. unbindService throws for a connection that was never
        // registered, which the catch absorbs.
        try {
            getContext().unbindService(uploaderServiceConnector);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
