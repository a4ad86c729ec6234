package com.norvenia.stickers.controls;

public interface OpacityPicker$OnOpacityChangedListener {
    /**
     * Called only on user drags, with opacity in 128..255.
     */
    void onOpacityChanged(int opacity);
}
