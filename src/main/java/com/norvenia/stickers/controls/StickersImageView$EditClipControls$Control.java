package com.norvenia.stickers.controls;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

/**
 * A drag handle on one clip edge. bounds starts as a zero-size point at the edge midpoint and may
 * later be stretched along the edge into a span.
 */
class StickersImageView$EditClipControls$Control {
    private static float marginScale = 0.038f;
    public RectF bounds = new RectF();
    RectF scratch;
    public int edge;
    private Drawable normalDrawable;
    private Drawable pressedDrawable;
    private int state;

    /**
     * The state argument is ignored; state always starts at 0.
     */
    private StickersImageView$EditClipControls$Control(int edge, float x, float y, Drawable drawable, Drawable pressedDrawable, int state) {
        this.scratch = new RectF();
        this.edge = edge;
        this.bounds.set(x, y, x, y);
        this.normalDrawable = drawable;
        this.pressedDrawable = pressedDrawable;
        this.state = 0;
    }

    /**
     * Equality uses only edge and bounds, so handles with the same edge and the same span collapse
     * in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if(this == o) {
            return equal;
        }

        if(!(o instanceof StickersImageView$EditClipControls$Control)) {
            equal = false;
            return equal;
        }

        StickersImageView$EditClipControls$Control control = (StickersImageView$EditClipControls$Control)o;
        if(this.edge != control.edge) {
            equal = false;
            return equal;
        }

        if(this.bounds != null) {
            if(!Utils.areRectsEqual(this.bounds, control.bounds)) {
                equal = false;
                return equal;
            }
        }
        else if(control.bounds != null) {
            equal = false;
        }

        return equal;
    }

    /**
     * Matches equals: built from edge and bounds only.
     */
    @Override
    public int hashCode() {
        int hashCode;
        if(this.bounds != null) {
            hashCode = this.bounds.hashCode();
        }
        else {
            hashCode = 0;
        }

        return this.edge * 31 + hashCode;
    }

    /**
     * Clip rects are in unit coordinates, and edges on the border (left 0, right 1, top 0, bottom
     * 1) get no handle. For example, clip (0, 0, 0.5, 1) gets only a right handle at (0.5, 0.5).
     */
    public static void addControls(ArrayList<StickersImageView$EditClipControls$Control> controls, RectF clipRect, Drawable normalDrawable, Drawable pressedDrawable) {
        if(clipRect.left > 0) {
            controls.add(new StickersImageView$EditClipControls$Control(3, clipRect.left, clipRect.centerY(), normalDrawable, pressedDrawable, 0));
        }

        if(clipRect.right < 1) {
            controls.add(new StickersImageView$EditClipControls$Control(5, clipRect.right, clipRect.centerY(), normalDrawable, pressedDrawable, 0));
        }

        if(clipRect.top > 0) {
            controls.add(new StickersImageView$EditClipControls$Control(48, clipRect.centerX(), clipRect.top, normalDrawable, pressedDrawable, 0));
        }

        if(clipRect.bottom < 1) {
            controls.add(new StickersImageView$EditClipControls$Control(80, clipRect.centerX(), clipRect.bottom, normalDrawable, pressedDrawable, 0));
        }
    }

    final Drawable getDrawable(boolean pressed) {
        Drawable drawable;
        if(pressed) {
            drawable = this.pressedDrawable;
        }
        else {
            drawable = this.normalDrawable;
        }

        // Left/right handles use level 1 and top/bottom handles use 2500. The level is set on a
        // drawable shared by all controls, so it holds only until the next call.
        int level = 2500;
        if(this.edge == 3 || this.edge == 5) {
            level = 1;
        }

        drawable.setLevel(level);
        return drawable;
    }

    private int getDrawableWidth(boolean pressed) {
        return this.getDrawable(pressed).getIntrinsicWidth();
    }

    private int getDrawableHeight(boolean pressed) {
        return this.getDrawable(pressed).getIntrinsicHeight();
    }

    /**
     * Fills input with the handle's rect mapped through zoomMatrix and centred on the mapped
     * bounds. It is then pushed off the edge by the mapped margin.
     */
    final RectF computeRect(Matrix zoomMatrix, RectF input, boolean pressed, boolean drawVertical, ClipParams clipParams) {
        float margin = marginScale;
        // The margin square is 0.038 times the clip margin; for example, a margin of 10 gives 0.38
        // before mapping.
        this.scratch.set(0, 0, margin * ((float)clipParams.getMargin()), margin * ((float)clipParams.getMargin()));
        zoomMatrix.mapRect(this.scratch);
        float offset_x = this.scratch.width();
        float offset_y = this.scratch.height();
        this.scratch.set(this.bounds);
        zoomMatrix.mapRect(this.scratch);
        float x = this.scratch.centerX();
        float y = this.scratch.centerY();
        boolean horizontal = this.edge == 3 || this.edge == 5;
        // When drawVertical is false, top/bottom handles take the span's mapped width and
        // left/right handles its mapped height. Otherwise both sizes come from the drawable's
        // intrinsic size.
        float left = (!drawVertical && !horizontal ? this.scratch.width() : this.getDrawableWidth(pressed)) / 2f;
        float top = (!drawVertical && horizontal ? this.scratch.height() : this.getDrawableHeight(pressed)) / 2f;
        input.set(-left, -top, left, top);
        input.offset(x, y);
        // Left and top handles shift right and down, right and bottom handles shift left and up,
        // so every handle moves toward the clip interior.
        float dx = 0.0f;
        if(this.edge == 3) {
            dx = offset_x;
        }
        else if(this.edge == 5) {
            dx = -offset_x;
        }

        float dy = 0.0f;
        if(this.edge == 48) {
            dy = offset_y;
        }
        else if(this.edge == 80) {
            dy = -offset_y;
        }

        input.offset(dx, dy);
        return input;
    }
}
