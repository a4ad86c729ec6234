package com.norvenia.stickers.controls;

/**
 * Receives a font id from stckr_ordered_font_ids.
 */
public interface ListFontPicker$OnFontChangedListener {
    public void onFontChanged(String font);
}
