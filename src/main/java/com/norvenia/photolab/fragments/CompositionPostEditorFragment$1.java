/*
 * Autocomplete callback for a tag picked from the popup: it replaces the partial hashtag after the
 * nearest preceding '#' with the tag term and a space, then moves the cursor past it.
 */
package com.norvenia.photolab.fragments;

import android.text.Editable;
import android.text.Selection;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.autocomplete.AutocompleteCallback;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;

class CompositionPostEditorFragment$1 implements AutocompleteCallback {
    final CompositionPostEditorFragment fragment;

    CompositionPostEditorFragment$1(CompositionPostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemClicked(Editable editable, Object item) {
        final CompositionAPI.Tag tag = (CompositionAPI.Tag) item;

        // Uses the nearest '#' before the cursor, or the last one when there is no cursor.
        int cursor = Selection.getSelectionEnd(editable);
        // The search starts at cursor - 1, so a cursor at 0 finds nothing; with "hi #ca" and the
        // cursor at 6, it finds '#' at 3.
        int lastHashTagStart = editable.toString().lastIndexOf('#', cursor < 0 ? editable.length() : cursor - 1);

        if (lastHashTagStart != -1) {
            int rangeStart = lastHashTagStart + 1;
            // The end of the partial tag comes from HashTagHelper, so trailing hashtag text after
            // the cursor is also replaced.
            int rangeEnd = HashTagHelper.findHashTagEnd(editable, rangeStart);
            String replacement = tag.term + " ";
            editable.replace(rangeStart, rangeEnd, replacement);
            // For the term "cat" at rangeStart 4, the cursor lands at 8, just after the added
            // space.
            this.fragment.editText.setSelection(rangeStart + replacement.length());
            return true;
        }

        // With no '#' before the cursor, the text is left unchanged and the click is reported as
        // not handled.
        return false;
    }
}
