/*
 * Wraps another drawable to paint it as a repeating pattern whose tile size depends on the pattern
 * name and can be adjusted at run time. The constructor fixes a base scale from the name, and
 * setValue supplies a user factor. The draw method combines both factors with the current bounds
 * into the shader matrix of a bitmap drawable. Most other Drawable calls are forwarded to the
 * wrapped drawable, so bounds, state, level, alpha and filters stay in step with it.
 */
package com.norvenia.stickers.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norvenia.stickers.models.Adjustable;

public class PatternDrawable extends Drawable implements Adjustable {
    private final Drawable drawable;
    private final String patternName;
    private final float baseScale;
    /**
     * User factor set through setValue, which multiplies baseScale at draw time.
     */
    private float scale = 0.25f;
    /**
     * Reused across draws and reset before each use, so scales from earlier draws do not
     * accumulate.
     */
    private Matrix matrix = new Matrix();

    public PatternDrawable(String pattern, Drawable drawable) {
        patternName = pattern;
        this.drawable = drawable;

        float scale;
        // Matching is a substring test on a comma-joined name list. The first list is checked
        // first, so names present in both lists get 0.4 rather than 0.7. Names in neither list get
        // 1.5.
        if(("cell_fabric_pattern,colorful_crazy_ellipse_pattern,colorful_crazy_rounded_rectangle_pattern,"
                + "elegant_floral_hearts_pattern,paper_pattern_blue_cell,red_brick_pattern,white_flowes_on_red_bg").contains(pattern)) {
            scale = 0.4f;
        } else if(("blue_and_green_dots_pattern,blue_and_red_hearts_pattern,blue_dots_pattern,blue_jeans_pattern,canvas_texture_light_brown,"
                + "canvas_texture_white,cell_fabric_pattern,colorful_crazy_ellipse_pattern,colorful_crazy_rounded_rectangle_pattern,"
                + "colorful_crazy_stripes_pattern,desert_sand_texture,elegant_floral_hearts_pattern,elegant_flowers_pattern,"
                + "green_and_white_polka_dots,mint_green_chevron_stripes,paper_pattern_blue_cell,red_brick_pattern,retro_polka_dots,"
                + "vintage_polka_dots_pattern,white_and_pink_hearts_pattern,white_and_red_hearts_pattern,white_flowes_on_red_bg,"
                + "retro_stripes_pattern,cups_pattern,"
                + "halloween_bat,halloween_bat_blue,halloween_boo,halloween_dots,halloween_eyes,halloween_pumpkin,halloween_spider").contains(pattern)) {
            scale = 0.7f;
        } else {
            scale = 1.5f;
        }
        baseScale = scale;
    }

    @Override
    public void setValue(float value) {
        // Float.MIN_VALUE acts as a reset marker, restoring the default factor 0.25 instead of
        // setting a near-zero scale.
        scale = (value == Float.MIN_VALUE) ? 0.25f : value;
    }

    @Override
    public void draw(Canvas canvas) {
        // Only bitmap drawables are painted; any other wrapped drawable leaves the canvas
        // untouched.
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Paint paint = bitmapDrawable.getPaint();
            // A throwaway draw onto an empty Canvas gives the bitmap drawable the chance to build
            // its shader, so the matrix below has something to act on.
            if(paint.getShader() == null) {
                bitmapDrawable.draw(new Canvas());
            }
            Shader shader = paint.getShader();
            if(shader != null) {
                // Scales so that the drawable's minimum size covers the bounds on the larger
                // ratio, then applies both factors. For example, bounds of 800 by 600, a minimum
                // of 200 by 200, base 0.7 and user 0.25 give 0.25 * 0.7 * max(4, 3) = 0.7.
                float scale = (this.scale * baseScale) * Math.max((float) getBounds().width() / (float) drawable.getMinimumWidth(), (float) getBounds().height() / (float) drawable.getMinimumHeight());
                matrix.reset();
                matrix.setScale(scale, scale);
                // Moves the pattern origin to the centre of the bounds, so the tiling is anchored
                // there and grows or shrinks around the middle.
                matrix.postTranslate(getBounds().width() / 2f, getBounds().height() / 2f);
                shader.setLocalMatrix(matrix);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | drawable.getChangingConfigurations();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Keeps the wrapped drawable's bounds equal to these, which draw relies on when it
        // delegates painting.
        if(drawable != null)
            drawable.setBounds(bounds);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if(drawable != null)
            return drawable.setState(state);
        return false;
    }

    @Override
    protected boolean onLevelChange(int level) {
        if(drawable != null)
            return drawable.setLevel(level);
        return false;
    }

    @Override
    public int getIntrinsicWidth() {
        if(drawable != null)
            return drawable.getIntrinsicWidth();
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if(drawable != null)
            return drawable.getIntrinsicHeight();
        return -1;
    }

    @Override
    public int getMinimumWidth() {
        if(drawable != null)
            return drawable.getMinimumWidth();
        return 0;
    }

    @Override
    public int getMinimumHeight() {
        if(drawable != null)
            return drawable.getMinimumHeight();
        return 0;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if(drawable != null)
            drawable.setVisible(visible, restart);
        return changed;
    }

    @Override
    public int getOpacity() {
        // Reports fully transparent while the wrapped drawable is hidden.
        return (drawable != null && drawable.isVisible())
                ? drawable.getOpacity()
                : PixelFormat.TRANSPARENT;
    }

    @Override
    public Drawable getCurrent() {
        // Returns the wrapped drawable, not this wrapper, as the current one.
        return drawable;
    }
}
