package com.norvenia.photolab.utils.autocomplete;

import android.text.Spannable;

/**
 * Decides, from the text and the cursor, when the popup opens and closes and what it searches
 * for.
 */
public interface AutocompletePolicy {
    boolean shouldShowPopup(Spannable text, int cursorPos);

    boolean shouldDismissPopup(Spannable text, int cursorPos);

    CharSequence getQuery(Spannable text, int cursorPos);
}
