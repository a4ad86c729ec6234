package com.norvenia.photolab.utils.autocomplete;

import android.text.Spannable;

import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;

/**
 * Opens the popup while the cursor is inside a word that starts with the trigger character ('#'
 * by default); the query is the part of the word between the trigger and the cursor. Example:
 * for "hi #su" with the cursor at the end the query is "su".
 */
public class CharPolicy implements AutocompletePolicy {
    private final char character;

    public CharPolicy() {
        this('#');
    }

    public CharPolicy(char character) {
        this.character = character;
    }

    /**
     * Index of the trigger character of the word that ends at cursorPos, or -1 when that word
     * does not start with it.
     */
    private int findTrigger(CharSequence text, int cursorPos) {
        if (cursorPos < 0 || cursorPos > text.length()) return -1;
        for (int i = cursorPos - 1; i >= 0; i--) {
            final char c = text.charAt(i);
            if (c == character) return i;
            if (HashTagHelper.isSeparator(c)) return -1;
        }
        return -1;
    }

    @Override
    public boolean shouldShowPopup(Spannable text, int cursorPos) {
        return findTrigger(text, cursorPos) >= 0;
    }

    @Override
    public boolean shouldDismissPopup(Spannable text, int cursorPos) {
        return findTrigger(text, cursorPos) < 0;
    }

    @Override
    public CharSequence getQuery(Spannable text, int cursorPos) {
        final int trigger = findTrigger(text, cursorPos);
        return trigger < 0 ? "" : text.subSequence(trigger + 1, cursorPos);
    }
}
