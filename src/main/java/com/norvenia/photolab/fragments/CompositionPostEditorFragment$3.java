/*
 * Text watcher that updates the editor controls on each change. In edit mode it enables the save
 * button only while the trimmed text differs from the initial text. It shows a
 * remaining-characters counter once fewer than 500 of the 1000 allowed characters remain.
 */
package com.norvenia.photolab.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class CompositionPostEditorFragment$3 implements TextWatcher {
    final CompositionPostEditorFragment fragment;
    final String initialText;
    final boolean isEdit;
    final TextView counterView;
    final Button saveButton;

    CompositionPostEditorFragment$3(CompositionPostEditorFragment fragment, boolean isEdit, Button saveButton, String initialText, TextView counterView) {
        this.fragment = fragment;
        this.isEdit = isEdit;
        this.saveButton = saveButton;
        this.initialText = initialText;
        this.counterView = counterView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        String text = cs.toString().trim();

        if (this.isEdit) {
            // The initial text is not trimmed but the current text is, so the comparison is
            // between a raw and a trimmed string.
            this.saveButton.setEnabled(!CompositionPostEditorFragment.isTextUnchanged(text, this.initialText));
        }

        // The count uses the trimmed length: 600 characters leave 400, which is below 500, so
        // "400" is shown; 500 characters leave exactly 500 and keep the counter hidden.
        int leftCharactersCount = 1000 - text.length();
        if (leftCharactersCount < 500) {
            this.counterView.setVisibility(View.VISIBLE);
            this.counterView.setText(Integer.toString(leftCharactersCount));
        } else {
            // INVISIBLE keeps the counter's layout space, so hiding it does not shift the
            // surrounding views.
            this.counterView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
