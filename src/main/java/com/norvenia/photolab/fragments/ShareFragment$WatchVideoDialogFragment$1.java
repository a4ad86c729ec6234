/*
 * Marks a Back press as "back_button" in the watch-video dialog's dismissReason. The key is not
 * consumed, so the default Back handling still dismisses the dialog, and onDismiss then reports
 * this reason instead of the default "out_tap".
 */
package com.norvenia.photolab.fragments;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ShareFragment$WatchVideoDialogFragment$1 implements DialogInterface.OnKeyListener {

    final ShareFragment.WatchVideoDialogFragment dialogFragment;

    ShareFragment$WatchVideoDialogFragment$1(final ShareFragment.WatchVideoDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogFragment.dismissReason = "back_button";
        }
        return false;
    }
}
