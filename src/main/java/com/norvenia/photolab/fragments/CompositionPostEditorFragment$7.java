/*
 * Keyboard visibility listener that ties the hashtag popup to the keyboard: it closes the popup
 * when the keyboard hides and lets the fragment reopen it when the keyboard shows.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

class CompositionPostEditorFragment$7 implements KeyboardVisibilityEventListener {
    final CompositionPostEditorFragment fragment;

    CompositionPostEditorFragment$7(CompositionPostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onVisibilityChanged(boolean isOpen) {
        // Nothing is done for a dead fragment or when autocomplete was never built.
        if (Utils.isDead(this.fragment) || this.fragment.autocomplete == null) {
            return;
        }
        if (!isOpen && this.fragment.autocomplete.popup.popupWindow.isShowing()) {
            this.fragment.autocomplete.dismissPopup();
        } else if (isOpen && !this.fragment.autocomplete.popup.popupWindow.isShowing()) {
            // Whether the popup actually opens depends on the cursor checks in
            // showAutocompleteIfNeeded.
            this.fragment.showAutocompleteIfNeeded();
        }
    }
}
