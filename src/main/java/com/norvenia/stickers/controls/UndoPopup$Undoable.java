package com.norvenia.stickers.controls;

import android.os.Bundle;

/**
 * A revertible action that keeps the bundle it was built with; getState returns that same
 * reference.
 */
public abstract class UndoPopup$Undoable {
    private Bundle state;

    public UndoPopup$Undoable(Bundle savedState) {
        super();
        this.state = savedState;
    }

    public static Bundle getState(UndoPopup$Undoable undoable) {
        return undoable.state;
    }

    public abstract void undo();
}
