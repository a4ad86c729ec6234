package com.norvenia.stickers.controls;

/**
 * Receives the chosen RGB combined with the picker's initial alpha.
 */
public interface ListColorPicker$OnColorChangedListener {
    public void onColorChanged(int color);
}
