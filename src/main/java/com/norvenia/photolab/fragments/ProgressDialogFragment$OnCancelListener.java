package com.norvenia.photolab.fragments;

/**
 * Called from onCancel once the dialog has been cancelled.
 */
public interface ProgressDialogFragment$OnCancelListener {
    void onCancelled();
}
