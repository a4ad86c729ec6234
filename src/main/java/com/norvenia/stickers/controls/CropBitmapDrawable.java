package com.norvenia.stickers.controls;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Crop geometry of a background image drawn into a layout.
 */
public final class CropBitmapDrawable {

    private CropBitmapDrawable() {
    }

    /**
     * The source pixels that fill a layoutWidth x layoutHeight layout: the relative crop of the
     * source, narrowed around its center to the layout's aspect ratio. matrix and tempRect are
     * scratch; the result goes to outCrop. For example, a 2000x1000 source with the whole image
     * as crop and a square layout gives (500, 0, 1500, 1000).
     */
    public static void computeCropMatrix(int layoutWidth, int layoutHeight, int sourceWidth, int sourceHeight,
                                         RectF relativeCrop, Matrix matrix, RectF tempRect, Rect outCrop) {
        matrix.reset();
        matrix.setScale(sourceWidth, sourceHeight);
        matrix.mapRect(tempRect, relativeCrop);
        tempRect.intersect(0, 0, sourceWidth, sourceHeight);

        float layoutAspect = (float) layoutWidth / layoutHeight;
        float cropAspect = tempRect.width() / tempRect.height();
        if (cropAspect > layoutAspect) {
            float inset = (tempRect.width() - tempRect.height() * layoutAspect) / 2f;
            tempRect.inset(inset, 0f);
        } else if (cropAspect < layoutAspect) {
            float inset = (tempRect.height() - tempRect.width() / layoutAspect) / 2f;
            tempRect.inset(0f, inset);
        }
        tempRect.round(outCrop);
    }
}
