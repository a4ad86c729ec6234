/*
 * Draws a circular pin's soft glow and centers drawables on a canvas. The constructor turns fixed
 * dp sizes into pixels for the current display, sets up stroke and fill paints, and builds two
 * radial-gradient glow paints, one sized from the inner radius and one from the outer radius.
 * drawGlow moves the chosen gradient to the requested center through one shared matrix and then
 * paints it. drawCentered is a static helper that works on its own.
 */
package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class FocusBorder {
    private static final int[] gradientColors = {0x75010101, 0x75010101, 0x00010101};
    /**
     * The first two colors are equal, so the glow holds steady out to 30% of the gradient radius
     * and then fades to the last color at the edge.
     */
    private static final float[] gradientStops = {0.0f, 0.3f, 1.0f};

    private RadialGradient outerGradient;
    private RadialGradient innerGradient;

    Paint strokePaint;
    Drawable firstDrawable;
    Drawable secondDrawable;
    Drawable thirdDrawable;
    float innerRadius;
    float outerRadius;
    float haloRadius;
    Paint fillPaint;
    Paint secondFillPaint;

    private float strokeWidth;

    private Paint innerGlowPaint;
    private Paint outerGlowPaint;

    Matrix shaderMatrix = new Matrix();
    RectF rect = new RectF();

    public FocusBorder(Resources resources, int pinInnerStrokeColor, int pinColor, int pinInnerFillColor,
                       Drawable firstDrawable, Drawable secondDrawable, Drawable thirdDrawable) {
        this.firstDrawable = firstDrawable;
        this.secondDrawable = secondDrawable;
        this.thirdDrawable = thirdDrawable;

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Each value is converted from dp to pixels for the current density, so at a density of 2
        // the 2dp stroke becomes 4px and the 16dp inner radius becomes 32px.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
        innerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.f, metrics);
        outerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, metrics);
        haloRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(pinInnerStrokeColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // The copies are made before any color is set, so all four fill paints share the fill
        // style and flags, and each gets its own color or shader afterward.
        secondFillPaint = new Paint(fillPaint);
        innerGlowPaint = new Paint(fillPaint);
        outerGlowPaint = new Paint(fillPaint);
        fillPaint.setColor(pinColor);
        secondFillPaint.setColor(pinInnerFillColor);

        final float haloStdDevScale = 1.15f;
        // Both glows are shifted by the same offset, taken from the inner radius
        float dx = innerRadius * 0.05f;
        // With a 32px inner radius, dx is 1.6px and dy is 4.8px.
        float dy = innerRadius * 0.15f;
        // The gradient center is (r+dx, r+dy) in a local frame where the circle's bounding box
        // starts at the origin. Its radius is 1.15r, so the fade reaches past the circle edge, and
        // CLAMP fills everything beyond that radius with the last color.
        innerGradient = new RadialGradient(innerRadius + dx, innerRadius + dy, innerRadius * haloStdDevScale, gradientColors, gradientStops, Shader.TileMode.CLAMP);

        outerGradient = new RadialGradient(dx + outerRadius, dy + outerRadius, outerRadius * haloStdDevScale, gradientColors, gradientStops, Shader.TileMode.CLAMP);

        innerGlowPaint.setShader(innerGradient);
        outerGlowPaint.setShader(outerGradient);
    }

    /**
     * When drawInnerGlow is true, this uses the outer radius and outer gradient, and otherwise the
     * inner ones. Translating by (cx - radius, cy - radius) moves the gradient center to (cx + dx,
     * cy + dy). drawPaint covers the whole clip, so the caller must clip the canvas to limit the
     * glow.
     */
    final void drawGlow(Canvas canvas, float cx, float cy, boolean drawInnerGlow) {
        float radius = drawInnerGlow ? outerRadius : innerRadius;
        shaderMatrix.setTranslate(cx - radius, cy - radius);

        if (drawInnerGlow) {
            outerGradient.setLocalMatrix(shaderMatrix);
            canvas.drawPaint(outerGlowPaint);
        } else {
            innerGradient.setLocalMatrix(shaderMatrix);
            canvas.drawPaint(innerGlowPaint);
        }
    }

    /**
     * Integer halving shifts odd sizes: an intrinsic width of 25 gives bw 12 and bounds 24px wide.
     * An intrinsic size of -1 gives 0, because Java division truncates toward zero.
     */
    static void drawCentered(Canvas canvas, Drawable d, int cx, int cy) {
        int bw = d.getIntrinsicWidth() / 2;
        int bh = d.getIntrinsicHeight() / 2;
        d.setBounds(cx - bw, cy - bh, cx + bw, cy + bh);
        d.draw(canvas);
    }
}
