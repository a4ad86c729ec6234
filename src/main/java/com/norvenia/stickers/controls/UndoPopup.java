package com.norvenia.stickers.controls;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class UndoPopup {
    public View container;
    public Snackbar snackbar;
    public long shownAt;
    public UndoPopup$UndoHandler undoHandler;
    public UndoPopup$Undoable undoable;

    /**
     * Rejects a null container; the click handler is created here with a back reference to this
     * popup.
     */
    public UndoPopup(View container) {
        super();
        if(container == null) {
            throw new IllegalArgumentException("container must not be null.");
        }

        this.undoHandler = new UndoPopup$UndoHandler(this, ((byte)0));
        this.container = container;
    }

    /**
     * Returns the bundle stored under UndoSavedState, or null when there is no saved state or no
     * such key.
     */
    public static Bundle getSavedState(Bundle savedInstanceState) {
        if(savedInstanceState != null && savedInstanceState.containsKey("UndoSavedState")) {
            return savedInstanceState.getBundle("UndoSavedState");
        }

        return null;
    }

    /**
     * The pending undo is dropped before hiding, so a later click does nothing.
     */
    public final void clearUndo() {
        this.undoable = null;
        this.dismissSnackbar();
    }

    public final void dismissSnackbar() {
        if(this.snackbar != null) {
            this.snackbar.dismiss();
        }
    }
}
