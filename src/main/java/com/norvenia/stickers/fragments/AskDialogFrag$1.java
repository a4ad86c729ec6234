/*
 * Routes the ask dialog's button clicks to the fragment's listener: the positive button passes the
 * fragment's arguments to onPositive, the negative button calls onNegative, and a click with no
 * listener set does nothing.
 */
package com.norvenia.stickers.fragments;

import android.content.DialogInterface;

class AskDialogFrag$1 implements DialogInterface.OnClickListener {

    final AskDialogFrag frag;

    AskDialogFrag$1(AskDialogFrag frag) {
        this.frag = frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (frag.listener != null) {
                frag.listener.onPositive(frag.getArguments());
            }
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (frag.listener != null) {
                frag.listener.onNegative();
            }
        }
    }
}
