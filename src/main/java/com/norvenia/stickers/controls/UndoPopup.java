/*
 * Holds one pending undo action behind a snackbar attached to a container view. The click handler
 * runs the stored Undoable and then clears it, so a second click does nothing until a new one is
 * stored. clearUndo drops the action without running it and dismisses any snackbar. Saved state
 * sits under the key UndoSavedState in a Bundle, and each Undoable carries its own Bundle.
 */
package com.norvenia.stickers.controls;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.utils.Utils;

public final class UndoPopup {
    public View container;
    public Snackbar snackbar;
    public long shownAt;
    public UndoPopup.UndoHandler undoHandler;
    public UndoPopup.Undoable undoable;

    public UndoPopup(View container) {
        super();
        if(container == null) {
            throw new IllegalArgumentException("container must not be null.");
        }

        this.undoHandler = new UndoPopup.UndoHandler(this, ((byte)0));
        this.container = container;
    }

    /**
     * Returns null when there is no saved instance state or when it lacks the UndoSavedState
     * entry.
     */
    public static Bundle getSavedState(Bundle savedInstanceState) {
        if(savedInstanceState != null && savedInstanceState.containsKey("UndoSavedState")) {
            return savedInstanceState.getBundle("UndoSavedState");
        }

        return null;
    }

    public final void clearUndo() {
        this.undoable = null;
        this.dismissSnackbar();
    }

    public final void dismissSnackbar() {
        if(this.snackbar != null) {
            this.snackbar.dismiss();
        }
    }

    public static class UndoHandler implements View.OnClickListener {
        final UndoPopup popup;

        private UndoHandler(UndoPopup popup) {
            this.popup = popup;
        }

        UndoHandler(UndoPopup popup, byte marker) {
            this(popup);
        }

        @Override
        public void onClick(View v) {
            // Clicks that Utils.shouldIgnoreClick rejects do nothing and leave the pending undo in
            // place.
            if(Utils.shouldIgnoreClick(v)) {
                return;
            }

            if(popup.undoable != null) {
                popup.undoable.undo();
                popup.undoable = null;
            }
        }
    }

    public abstract static class Undoable {
        private Bundle state;

        public Undoable(Bundle savedState) {
            super();
            this.state = savedState;
        }

        /**
         * Static accessor for the Bundle passed at construction, which may be null.
         */
        public static Bundle getState(UndoPopup.Undoable undoable) {
            return undoable.state;
        }

        public abstract void undo();
    }
}
