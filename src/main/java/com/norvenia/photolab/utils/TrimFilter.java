/*
 * Input filter that drops an inserted leading newline when the cursor's line holds only whitespace
 * after an earlier line break, so blank lines cannot be stacked.
 */
package com.norvenia.photolab.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class TrimFilter implements InputFilter {
    public TrimFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {

        if (source.length() > start && end > start && source.charAt(start) == '\n') {
            // Returning null accepts the input unchanged, which happens on reaching the start of
            // the text or a non-whitespace character.
            while (dStart > 0) {
                char prevChar = dest.charAt(dStart - 1);
                if (prevChar == '\n') {
                    return source.subSequence(start + 1, end);
                } else if (Character.isWhitespace(prevChar)) {
                    dStart--;
                } else {
                    return null;
                }
            }
        }
        return null;
    }
}
