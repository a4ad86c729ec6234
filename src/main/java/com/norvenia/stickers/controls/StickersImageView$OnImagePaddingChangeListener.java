package com.norvenia.stickers.controls;

import android.graphics.RectF;
import android.view.View;

/**
 * Receives the view and its padding as a RectF.
 */
public interface StickersImageView$OnImagePaddingChangeListener {
    void onPaddingChanged(View view, RectF padding);
}
