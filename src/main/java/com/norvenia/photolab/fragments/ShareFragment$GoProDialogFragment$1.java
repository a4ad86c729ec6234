/*
 * Records "back_button" as the go-pro dialog's dismiss reason when Back is pressed. Returning
 * false leaves the key unhandled, so the dialog still closes and onDismiss logs that reason.
 */
package com.norvenia.photolab.fragments;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ShareFragment$GoProDialogFragment$1 implements DialogInterface.OnKeyListener {

    final ShareFragment.GoProDialogFragment dialogFragment;

    ShareFragment$GoProDialogFragment$1(final ShareFragment.GoProDialogFragment dialogFragment) {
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
