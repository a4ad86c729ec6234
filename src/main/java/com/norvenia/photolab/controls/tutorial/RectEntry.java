/*
 * Adds one rectangular cutout to a path. The rectangle is sized from fixed pixel dimensions or
 * from the overlay's size, and placed by gravity and an offset from the chosen edges.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;

public class RectEntry extends Entry {
    private final int gravity;
    private final int width;
    private final int height;
    private final int cornerRadius;
    private final PointF offset = new PointF();
    private final RectF bounds = new RectF();


    /**
     * widthPx and heightPx may be MATCH_PARENT, which means the overlay's size at draw time; the
     * offsets are distances from the edges chosen by gravity.
     */
    private RectEntry(int widthPx, int heightPx, float xPx, float yPx, int gravity) {
        super();
        width = widthPx;
        height = heightPx;
        this.gravity = gravity;
        offset.set(xPx, yPx);
        cornerRadius = 0;
    }

    /**
     * Creates a full-width band heightPx tall whose top is yPx below the overlay's top.
     */
    public RectEntry(int heightPx, float yPx) {
        this(ViewGroup.LayoutParams.MATCH_PARENT, heightPx, 0, yPx, Gravity.TOP);
    }

    @Override
    public final void addToPath(Path path, int width, int height) {
        final int cw, ch;
        // The width and height parameters are the overlay's size and shadow the fields, which hold
        // the requested size.
        if (this.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            cw = width;
        } else {
            cw = this.width;
        }

        if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            ch = height;
        } else {
            ch = this.height;
        }

        float left;
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            left = width - offset.x - cw;
        } else {
            left = offset.x;
        }

        float top;
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            top = height - offset.y - ch;
        } else {
            top = offset.y;
        }

        // E.g. a 1080x1920 overlay with RectEntry(600, 150) gives bounds from 0,150 to 1080,750.
        bounds.set(left, top, left + cw, top + ch);

        if (cornerRadius > 0) {
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        } else {
            path.addRect(bounds, Path.Direction.CCW);
        }
    }
}
