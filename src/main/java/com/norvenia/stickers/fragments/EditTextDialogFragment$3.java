/*
 * Key listener for the editor dialog that logs a back-button event, flagged false, when the back
 * key is released. It returns false so the dialog still handles back itself, which by default
 * cancels it and reaches the fragment's onCancel and finishEditing.
 */
package com.norvenia.stickers.fragments;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;

class EditTextDialogFragment$3 implements DialogInterface.OnKeyListener {

    final EditTextDialogFragment fragment;

    EditTextDialogFragment$3(EditTextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (!Utils.isFragmentDead(fragment) &&
            event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_UP) {

            AnalyticsHelper.logBackButton(fragment.getContext(), false, EditTextDialogFragment.TAG);
        }
        return false;
    }
}
