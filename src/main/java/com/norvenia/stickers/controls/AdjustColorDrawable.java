package com.norvenia.stickers.controls;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

import com.norvenia.stickers.models.Adjustable;

/**
 * A solid color background. The adjustment value (0..1) lightens the color towards white;
 * Float.MIN_VALUE resets it to the color itself.
 */
public class AdjustColorDrawable extends PaintDrawable implements Adjustable {
    private final int baseColor;

    public AdjustColorDrawable(int color) {
        super(color);
        this.baseColor = color;
    }

    @Override
    public void setValue(float value) {
        float amount = (value == Float.MIN_VALUE) ? 0f : Math.max(0f, Math.min(1f, value));
        int r = Color.red(baseColor);
        int g = Color.green(baseColor);
        int b = Color.blue(baseColor);
        getPaint().setColor(Color.argb(Color.alpha(baseColor),
                Math.round(r + (255 - r) * amount),
                Math.round(g + (255 - g) * amount),
                Math.round(b + (255 - b) * amount)));
        invalidateSelf();
    }
}
