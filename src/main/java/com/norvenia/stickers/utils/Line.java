package com.norvenia.stickers.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Geometry of a rect turned by an angle in the proportions of its content.
 */
public class Line {

    /**
     * Grows rect about its center until, turned by angle (in the space where the content of
     * aspect ratio contentAspectRatio is square), it covers every corner of clip. tempMatrix is
     * used as scratch.
     */
    public static void fitRect(RectF clip, RectF rect, float angle, float contentAspectRatio, Matrix tempMatrix) {
        if (rect.width() <= 0f || rect.height() <= 0f) {
            return;
        }
        float contentX = contentAspectRatio > 1 ? contentAspectRatio : 1;
        float contentY = contentAspectRatio < 1 ? 1 / contentAspectRatio : 1;
        float cx = rect.centerX();
        float cy = rect.centerY();

        // Maps the clip's corners into the frame of the unturned rect.
        tempMatrix.reset();
        tempMatrix.setRotate(-angle, cx, cy);
        tempMatrix.preScale(1f / contentX, 1f / contentY, cx, cy);
        tempMatrix.postScale(contentX, contentY, cx, cy);
        float[] corners = {
                clip.left, clip.top,
                clip.right, clip.top,
                clip.right, clip.bottom,
                clip.left, clip.bottom};
        tempMatrix.mapPoints(corners);

        float halfW = rect.width() / 2f;
        float halfH = rect.height() / 2f;
        float scale = 1f;
        for (int i = 0; i < corners.length; i += 2) {
            scale = Math.max(scale, Math.abs(corners[i] - cx) / halfW);
            scale = Math.max(scale, Math.abs(corners[i + 1] - cy) / halfH);
        }
        if (scale > 1f) {
            rect.set(cx - halfW * scale, cy - halfH * scale, cx + halfW * scale, cy + halfH * scale);
        }
    }
}
