package com.norvenia.photolab.utils.autocomplete;

import android.text.Editable;

/**
 * Told when the user picks an item from the popup.
 */
public interface AutocompleteCallback<T> {
    /**
     * Applies item to the text. Returns true when it was applied; the popup then closes.
     */
    boolean onItemClicked(Editable editable, T item);
}
