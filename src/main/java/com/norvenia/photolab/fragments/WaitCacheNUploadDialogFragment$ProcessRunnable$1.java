/*
 * Runs on the main thread to deliver the worker's outcome. If the fragment is dead, nothing
 * happens. If it is paused, this runnable parks itself in pendingRunnable, and onResume runs it
 * again. Otherwise a non-null error shows a toast (skipped for UploaderSensitiveActivity hosts)
 * and dismisses the dialog. A null error means success: the resolved models go to the callback and
 * the dialog is dismissed.
 */
package com.norvenia.photolab.fragments;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

class WaitCacheNUploadDialogFragment$ProcessRunnable$1 implements Runnable {
    final Throwable error;
    final WaitCacheNUploadDialogFragment.ProcessRunnable runnable;

    WaitCacheNUploadDialogFragment$ProcessRunnable$1(
            WaitCacheNUploadDialogFragment.ProcessRunnable runnable,
            Throwable error) {
        this.runnable = runnable;
        this.error = error;
    }

    @Override
    public void run() {
        if (Utils.isFragmentDead(this.runnable.fragment)) {
            return;
        }
        if (this.runnable.fragment.paused) {
            // Delivered again when the fragment resumes
            this.runnable.fragment.pendingRunnable = this;
        } else if (this.error != null) {
            // Without a callback, for example after recreation before setCallback, neither branch
            // dismisses, so the dialog stays on screen.
            if (!Utils.isFragmentDead(this.runnable.fragment)
                    && this.runnable.fragment.callback != null) {
                FragmentActivity activity = this.runnable.fragment.getActivity();
                if (!(activity instanceof UploaderSensitiveActivity)) {
                    // The toast says there is no connection when the network is down, and that the
                    // photo could not be loaded otherwise.
                    Utils.showToast(activity,
                            Utils.isNetworkConnected(activity) ? R.string.error_could_not_load_photo
                                    : R.string.no_connection, ToastType.ERROR);
                }
                this.runnable.fragment.dismissAllowingStateLoss();
            }
        } else if (!Utils.isFragmentDead(this.runnable.fragment)
                && this.runnable.fragment.callback != null) {
            this.runnable.fragment.callback.onModelsReady(this.runnable.models);
            this.runnable.fragment.dismissAllowingStateLoss();
        }
    }
}
