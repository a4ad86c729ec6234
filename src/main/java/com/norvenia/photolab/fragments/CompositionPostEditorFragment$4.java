/*
 * Editor action listener that treats the send, done, go, next and search keyboard actions as a tap
 * on the save button and consumes them.
 */
package com.norvenia.photolab.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

class CompositionPostEditorFragment$4 implements TextView.OnEditorActionListener {
    final CompositionPostEditorFragment fragment;
    final Button saveButton;

    CompositionPostEditorFragment$4(CompositionPostEditorFragment fragment, Button button) {
        this.fragment = fragment;
        this.saveButton = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            // performClick runs the save button's own click listener, so submitting from the
            // keyboard takes the same path as tapping the button.
            saveButton.performClick();
            return true;
        }
        // Any other action returns false and is left to the default editor handling.
        return false;
    }
}
