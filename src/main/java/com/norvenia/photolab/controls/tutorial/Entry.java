package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A hole that a tutorial layout cuts into its dimmed overlay.
 */
public abstract class Entry {

    /**
     * Adds the hole's outline to path, for an overlay of the given size in pixels.
     */
    public abstract void addToPath(Path path, int width, int height);

    public static float dpToPx(float dp, DisplayMetrics dm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
}
