/*
 * Image button whose long press shows its content description as a toast above it, its right edge
 * at the button's horizontal center.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageButton;

public class HintedImageButton extends AppCompatImageButton {
    public HintedImageButton(Context context) {
        super(context);
        initHint();
    }

    public HintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHint();
    }

    public HintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHint();
    }

    private void initHint() {
        // TOP|LEFT differs from LEFT, so HintedAdapter uses its above-the-view placement.
        new HintedAdapter(this, Gravity.TOP | Gravity.LEFT);
    }
}
