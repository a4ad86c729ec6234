/*
 * Keeps the geometry MyCropView draws with: viewport size, image scale and the image center in
 * view pixels, plus the two touch slots that MyCropView fills directly. setSizes must run with a
 * real image size before scale, limits and center mean anything. applyTransform turns that state
 * into a drawing matrix, and clampCenter pulls the center back so the scaled image covers the
 * viewport.
 */
package com.lyft.android.scissors;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Holds positioning, scale and touch state for {@link MyCropView}.
 * Note: Not thread safe.
 */

public class MyTouchManager {

    float viewportRatio;
    /**
     * Viewport size in pixels, set by computeViewport.
     */
    int viewportWidth;
    int viewportHeight;
    /**
     * Scale from a pinch or a restored crop; computeScale never lets it fall below minScale.
     */
    float manualScale;
    float scale = -1;
    /**
     * (-1, -1) means no manual position, so resetCenter uses the view center.
     */
    PointF manualPoint = new PointF(-1, -1);
    TouchPoint center = new TouchPoint();
    final int pointerCount = 2;
    /**
     * Spans half the view, so right and bottom are the view center; null until setSizes, which
     * makes clampCenter a no-op.
     */
    private RectF viewportRect;
    private int imageWidth, imageHeight, offsetLimitY, offsetLimitX;
    private final CropViewConfig config;
    float minScale;
    float maxScale;
    /**
     * Slots 0 and 1 hold the first two pointers; null marks an empty slot or, in previousPoints, a
     * pointer's first event.
     */
    final TouchPoint[] currentPoints;
    final TouchPoint[] previousPoints;

    public MyTouchManager(CropViewConfig config) {
        this.config = config;
        currentPoints = new TouchPoint[pointerCount];
        previousPoints = new TouchPoint[pointerCount];

        minScale = config.minScale;
        maxScale = config.maxScale;
    }

    /**
     * Moves the image middle to the origin, scales it uniformly, then moves it to center.
     */
    public final void applyTransform(Matrix transformation) {
        transformation.postTranslate(-imageWidth / 2F, -imageHeight / 2F);
        transformation.postScale(scale, scale);
        transformation.postTranslate(center.x, center.y);
        StringBuilder sb = new StringBuilder();
        sb.append("scale:");
        sb.append(scale);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("center:");
        sb2.append(center);
    }

    public final void setSizes(int imageW, int imageH, int viewW, int viewH) {
        viewportRatio = config.viewportRatio;
        viewportRect = new RectF(0, 0, viewW / 2f, viewH / 2f);

        computeViewport(imageW, imageH, viewW, viewH);
        imageWidth = imageW;
        imageHeight = imageH;
        // With no drawable the sizes are zero, and scale and center keep their old values.
        if (imageW > 0 && imageH > 0) {
            computeScale();
            updateOffsetLimits();
            resetCenter();
            clampCenter();
        }
    }

    public final void setViewportRatio(float ratio) {
        viewportRatio = ratio;
        config.setViewportRatio(ratio);
    }

    final void clampCenter() {
        if (viewportRect == null) {
            return;
        }
        float x = center.x;
        float y = center.y;
        // Keeps each coordinate within the view center plus or minus its offset limit, where the
        // scaled image still covers the viewport; limitX 135 and center 540 give 405 to 675.
        if (viewportRect.bottom - y >= offsetLimitY) {
            y = viewportRect.bottom - offsetLimitY;
        } else if (y - viewportRect.bottom >= offsetLimitY) {
            y = viewportRect.bottom + offsetLimitY;
        }
        if (x <= viewportRect.right - offsetLimitX) {
            x = viewportRect.right - offsetLimitX;
        } else if (x > viewportRect.right + offsetLimitX) {
            x = viewportRect.right + offsetLimitX;
        }
        center.set(x, y);
    }

    private void computeViewport(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        final float widthProportion = (float) imageWidth / imageHeight;
        final float heightProportion = (float) viewWidth / viewHeight;
        final float ratio = config.viewportRatio;
        final float targetProportion;
        if (Float.compare(0, ratio) == 0) {
            targetProportion = widthProportion;
        } else {
            targetProportion = ratio;
        }
        // A target wider than the view fills the width minus padding on both sides, otherwise the
        // height; a 1080x1920 view with ratio 1 and padding 0 gives 1080x1080.
        if (targetProportion > heightProportion) {
            viewportWidth = viewWidth - 2 * config.viewportOverlayPadding;
            viewportHeight = (int) (viewportWidth * (1 / targetProportion));
        } else {
            viewportHeight = viewHeight - 2 * config.viewportOverlayPadding;
            viewportWidth = (int) (viewportHeight * targetProportion);
        }
    }

    final void updateOffsetLimits() {
        // Half the scaled image's overhang: width 1000 at scale 1.35 in a 1080 viewport gives
        // (1350 - 1080) / 2 = 135.
        offsetLimitX = ((int) (imageWidth * scale) - viewportWidth) / 2;
        offsetLimitY = ((int) (imageHeight * scale) - viewportHeight) / 2;
    }

    private void resetCenter() {
        if (manualPoint.x == -1 || manualPoint.y == -1) {
            center.set(viewportRect.right, viewportRect.bottom);
        } else {
            center.set(manualPoint.x, manualPoint.y);
        }
        clampCenter();
    }

    private void computeScale() {
        // Smallest scale that covers the viewport on both axes: 1000x800 in 1080x1080 gives
        // max(1.08, 1.35) = 1.35.
        minScale = Math.max(viewportWidth / (float) imageWidth, viewportHeight / (float) imageHeight);
        scale = Math.max(manualScale, minScale);
    }

    final int countPointers() {
        int count = 0;
        for (TouchPoint p : currentPoints) {
            if (p != null) {
                count++;
            }
        }
        return count;
    }

    static TouchPoint difference(TouchPoint p1, TouchPoint p2) {
        return TouchPoint.subtract(p2, p1);
    }

    public final void setScaleAndPosition(float futureScale, PointF futureManualPoint) {
        // With a point, futureScale replaces the computed scale, still at least minScale, and the
        // point becomes the clamped center; without one, scale comes from manualScale and the
        // center from manualPoint or the view center.
        if (futureManualPoint != null) {
            computeScale();
            scale = Math.max(futureScale, minScale);
            updateOffsetLimits();
            center.set(futureManualPoint.x, futureManualPoint.y);
            clampCenter();
        } else {
            scale = -1;
            computeScale();
            updateOffsetLimits();
            resetCenter();
        }
    }

    static boolean isReleaseAction(int action) {
        return action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
    }

}
