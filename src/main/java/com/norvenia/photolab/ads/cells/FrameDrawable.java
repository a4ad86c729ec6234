/*
 * Paints two vertical gradient bands over a view: one from the top edge down, one from the bottom
 * edge up, with the middle left unpainted. FrameDrawable only wraps a FrameShape in a
 * ShapeDrawable. The shape keeps its own paints and cached shaders and ignores the paint passed to
 * draw. The band height comes from the constructor as 48dp, with a fallback in draw that derives
 * it from the ad's aspect ratio.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.shapes.Shape;

class FrameDrawable extends ShapeDrawable {

    /**
     * inverse picks which end of the bottom band carries its non-zero color; the top band is the
     * same either way.
     */
    public FrameDrawable(Context context, INativeAd nativeAd, boolean inverse) {
        super(
                new FrameDrawable.FrameShape(
                        nativeAd,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()),
                        new int[]{0x88000000, 0x00000000},
                        new float[]{0.f, 1.f},
                        new int[]{inverse ? 0x3c000000 : 0x00000000, inverse ? 0x00000000 : 0x3c000000},
                        new float[]{0.f, 1.f}

                ));
        // Sets the style on ShapeDrawable's own paint, which FrameShape.draw receives but does not
        // use.
        getPaint().setStyle(Paint.Style.FILL);
    }

    static class FrameShape extends Shape {
        private final int[] bottomColors;
        private final float[] bottomPositions;
        private final Paint bottomPaint;
        private final float gradientSize;
        /**
         * Offset and height the current shaders were built for; both start at 0.
         */
        private float lastGradientOffset;
        private float lastGradientHeight;
        private final float aspectRatio;
        private final int[] topColors;
        private final float[] topPositions;
        private final Paint topPaint;

        public FrameShape(final INativeAd nativeAd, final float gradientSize, final int[] topColors, final float[] topPositions, final int[] bottomColors, final float[] bottomPositions) {
            this.topPaint = new Paint(Paint.DITHER_FLAG);
            this.bottomPaint = new Paint(Paint.DITHER_FLAG);
            // Read once here, so later changes to the ad's ratio do not reach this shape.
            this.aspectRatio = nativeAd.getAspectRatio();
            this.gradientSize = gradientSize;
            this.topColors = topColors;
            this.topPositions = topPositions;
            this.bottomColors = bottomColors;
            this.bottomPositions = bottomPositions;
        }

        @Override
        public void draw(final Canvas canvas, final Paint paint) {
            float gradientOffset;
            if (this.gradientSize > 0.0f) {
                gradientOffset = this.gradientSize;
            }
            else {
                // Fallback for a non-positive size is half the space left above and below a
                // letterboxed image. E.g. height 400, width 382, ratio 1.91: 382/1.91 = 200, so
                // each band is (400-200)/2 = 100.
                gradientOffset = (this.getHeight() - this.getWidth() / this.aspectRatio) / 2.0f;
            }
            // Shaders are cached and rebuilt only when the offset or height changes, so repeated draws
            // allocate nothing.
            if (this.lastGradientOffset != gradientOffset || this.lastGradientHeight != this.getHeight()) {
                // Width is left out of the check because both gradients run along y only, and
                // CLAMP extends them across any width.
                this.topPaint.setShader((Shader)new LinearGradient(0.0f, 0.0f, 0.0f, gradientOffset, this.topColors, this.topPositions, Shader.TileMode.CLAMP));
                this.bottomPaint.setShader((Shader)new LinearGradient(0.0f, this.getHeight() - gradientOffset, 0.0f, this.getHeight(), this.bottomColors, this.bottomPositions, Shader.TileMode.CLAMP));
                this.lastGradientOffset = gradientOffset;
                this.lastGradientHeight = this.getHeight();
            }
            canvas.drawRect(0.0f, 0.0f, (float)this.getWidth(), gradientOffset, this.topPaint);
            canvas.drawRect(0.0f, this.getHeight() - gradientOffset, (float)this.getWidth(), (float)this.getHeight(), this.bottomPaint);
        }
    }
}
