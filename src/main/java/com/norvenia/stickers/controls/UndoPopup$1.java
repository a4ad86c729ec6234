/*
 * Snackbar callback bound to an UndoPopup whose dismissed and shown hooks do nothing.
 */
package com.norvenia.stickers.controls;

import com.google.android.material.snackbar.Snackbar;

public class UndoPopup$1 extends Snackbar.Callback {
    final UndoPopup popup;

    public UndoPopup$1(UndoPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
    }

    @Override
    public void onShown(Snackbar snackbar) {
    }
}
