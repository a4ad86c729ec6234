package com.norvenia.stickers.controls;

import com.norvenia.stickers.models.TextStyle;

/**
 * Receives the tapped style after it has already been made the default.
 */
public interface ListTextStylePicker$OnStyleChangedListener {
    public void onStyleChanged(TextStyle style);
}
