package com.norvenia.stickers.controls;

import android.view.View;

import com.norvenia.stickers.utils.Utils;

public class UndoPopup$UndoHandler implements View.OnClickListener {
    final UndoPopup popup;

    private UndoPopup$UndoHandler(UndoPopup popup) {
        this.popup = popup;
    }

    /**
     * The byte argument is ignored.
     */
    UndoPopup$UndoHandler(UndoPopup popup, byte marker) {
        this(popup);
    }

    /**
     * Clicks filtered by Utils are dropped. Undo runs at most once, because undoable is cleared
     * right after it runs.
     */
    @Override
    public void onClick(View v) {
        if(Utils.shouldIgnoreClick(v)) {
            return;
        }

        if(popup.undoable != null) {
            popup.undoable.undo();
            popup.undoable = null;
        }
    }
}
