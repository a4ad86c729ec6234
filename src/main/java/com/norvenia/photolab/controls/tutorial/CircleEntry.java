/*
 * Adds one circular cutout to a path, computing its center from a stored radius, edge offset and
 * gravity against the overlay's current width and height on each addToPath call.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

public class CircleEntry extends Entry {
    private final float radius;
    private final PointF position = new PointF();
    private final int gravity;

    public CircleEntry(float radiusPx, float xPx, float yPx, int gravity) {
        this.gravity = gravity;
        this.radius = radiusPx;
        this.position.set(xPx, yPx);
    }

    /**
     * Converts the dp offsets to pixels and fixes the radius at 28dp; xDp and yDp measure from the
     * chosen edges to the circle's edge, not to its center.
     */
    public CircleEntry(DisplayMetrics dm, int xDp, int yDp, int gravity) {
        this(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, dm),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, dm), gravity);
    }

    @Override
    public final void addToPath(Path path, int width, int height) {
        final float x;
        // RIGHT is tested before LEFT; e.g. width 1080, x 36 and radius 84 give center 960, so the
        // circle ends 36 px from the right edge.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            x = width - position.x - radius;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = position.x + radius;
        } else {
            x = width / 2 - position.x - radius;
        }

        final float y;
        // Any gravity without the BOTTOM bits measures y from the top edge.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = height - position.y - radius;
        } else {
            y = position.y + radius;
        }

        path.addCircle(x, y, radius, Path.Direction.CW);
    }
}
