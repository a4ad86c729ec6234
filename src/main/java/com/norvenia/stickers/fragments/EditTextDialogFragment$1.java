/*
 * Input filter that passes each inserted range through Utils.stripEmojiSymbols; when the result's
 * length differs from the inserted length, the result replaces the insertion, otherwise null keeps
 * the typed text unchanged.
 */
package com.norvenia.stickers.fragments;

import android.text.InputFilter;
import android.text.Spanned;

import com.norvenia.stickers.utils.Utils;

final class EditTextDialogFragment$1 implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final int length = end - start;
        if (length > 0 && source != null && source.length() > 0) {
            source = (start == 0 && end == source.length() ? source : source.subSequence(start, end));
            String result = Utils.stripEmojiSymbols(source.toString());
            if (result.length() != length) {
                return result;
            }
        }
        return null;
    }
}
