/*
 * Draws a frame from a nine-patch drawable resource, stretched around the sticker's rectangle with
 * the patch's own padding placed outside it. The constructor loads the patch at a density chosen
 * from the screen, records its padding and copies the sticker paint into it. Both drawing paths
 * enlarge the rectangle by that padding. When the patch is larger than the area, they draw on a
 * scaled-down canvas at a higher resolution so the patch is not squeezed below its intrinsic size.
 * drawContent2 also divides the rectangle by the pivot argument's x and y and applies a minimum
 * scale based on DisplayDimension.longerSide; drawInRect works directly in the given rectangle.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.norvenia.stickers.utils.DisplayDimension;

public class NinePathFrameDrawable extends FrameDrawable
{
    @SuppressWarnings("unused")
    public static final String TAG32 = "NinePathFrameDrawable";

    private Rect padding = new Rect();
    private Matrix matrix4 = new Matrix();
    private RectF bounds = new RectF();
    private NinePatchDrawable patch;
    private int resId;
    private Rect tempPadding = new Rect();
    private Rect drawBounds = new Rect();

    public NinePathFrameDrawable(Context context, Frame frame, int drawableId)
    {
        super(context, frame);
        this.resId = drawableId;
        Resources resources = this.context.getResources();
        // pick the nine-patch of the nearest supported density
        if (Build.VERSION.SDK_INT >= 15)
        {
            DisplayMetrics dm = resources.getDisplayMetrics();
            // Densities below DENSITY_DEFAULT use DENSITY_DEFAULT, those between two buckets use
            // the higher one, and those above DENSITY_XHIGH use DENSITY_XHIGH; a density exactly
            // at a bucket takes the normal resource lookup. getDrawableForDensity requires API
            // level 15.
            if (dm.densityDpi < DisplayMetrics.DENSITY_DEFAULT)
            {
                patch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_DEFAULT);
            }
            else if (dm.densityDpi > DisplayMetrics.DENSITY_DEFAULT && dm.densityDpi < DisplayMetrics.DENSITY_HIGH)
            {
                patch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_HIGH);
            }
            else if (dm.densityDpi > DisplayMetrics.DENSITY_HIGH && dm.densityDpi < DisplayMetrics.DENSITY_XHIGH)
            {
                patch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
            }
            else if (dm.densityDpi > DisplayMetrics.DENSITY_XHIGH)
            {
                patch = (NinePatchDrawable) resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
            }
            else
            {
                patch = (NinePatchDrawable) resources.getDrawable(resId);
            }
        }
        else
        {
            patch = (NinePatchDrawable) resources.getDrawable(resId);
        }
        // The patch padding is the room its border needs outside the content; both draw methods
        // add it around their target.
        patch.getPadding(padding);
        // The sticker's paint is copied into the patch here and again before each drawContent2, so
        // alpha and other paint changes reach the patch.
        patch.getPaint().set(paint);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return patch.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return patch.getIntrinsicHeight();
    }

    @Override
    public final void drawContent2(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot)
    {
        patch.getPaint().set(paint);
        int saveCount = canvas.save();
        // bounds starts as the sticker's own rectangle.
        bounds.set(rect);

        matrix4.reset();
        // The rectangle is divided by the pivot values and the canvas is multiplied by them, so
        // positions on screen stay the same while the rectangle is measured in smaller units.
        float scaleX = 1.f / sourceBitmapToViewPivot.x;
        float scaleY = 1.f / sourceBitmapToViewPivot.y;
        matrix4.preScale(scaleX, scaleY);
        matrix4.mapRect(bounds);

        matrix4.reset();
        matrix4.preScale(1f / scaleX, 1f / scaleY);
        canvas.concat(matrix4);

        boolean biggerThanDrawable = patch.getIntrinsicWidth() > bounds.width() || patch.getIntrinsicHeight() > bounds.height();
        float scale = 1f;
        if (biggerThanDrawable)
        {
            // Taking the larger ratio makes both sides at least the intrinsic size; bounds of
            // 100x50 with a 120x40 patch give a scale of 1.2.
            scale = Math.max(patch.getIntrinsicWidth() / bounds.width(), patch.getIntrinsicHeight() / bounds.height());
        }

        // The scale is never below viewScale, which comes from DisplayDimension.longerSide and the
        // larger of the two pivot factors.
        float viewScale = DisplayDimension.longerSide / Math.max(scaleX, scaleY);
        scale = Math.max(scale, viewScale);

        matrix4.reset();
        matrix4.preScale(scale, scale);
        // Padding is divided by scale before the rectangle is multiplied by scale, so in the final
        // space the padding lands at its native pixel size outside the content; with padding 6 and
        // scale 1.2, the left edge moves out 5 units, which become 6 pixels.
        bounds.set(
                bounds.left - padding.left / scale,
                bounds.top - padding.top / scale,
                bounds.right + padding.right / scale,
                bounds.bottom + padding.bottom / scale);
        matrix4.mapRect(bounds);

        matrix4.reset();
        matrix4.preScale(1f / scale, 1f / scale);
        canvas.concat(matrix4);

        // The int casts truncate toward zero, so edges can shift by less than one pixel.
        drawBounds.set(
                (int) bounds.left,
                (int) bounds.top,
                (int) bounds.right,
                (int) bounds.bottom
        );

        patch.setBounds(drawBounds);
        patch.draw(canvas);

        // Restoring to the saved count removes both concatenated scales at once.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public final void drawInRect(Canvas canvas, RectF r)
    {
        int saveCount = canvas.save();
        // Works on the copy from getFramePadding, leaving the stored padding untouched.
        Rect padding2 = getFramePadding();
        bounds.set(
                r.left - padding2.left,
                r.top - padding2.top,
                r.right + padding2.right,
                r.bottom + padding2.bottom
        );

        boolean biggerThanDrawable = patch.getIntrinsicWidth() > bounds.width() || patch.getIntrinsicHeight() > bounds.height();
        float scale = 1f;
        if (biggerThanDrawable)
        {
            // Unlike the max in drawContent2, min makes scale exceed 1 only when the patch is
            // larger than the area in both directions: a 60x40 area with a 120x100 patch gives 2,
            // while a 60x200 area gives 0.5 and no scaling.
            scale = Math.min(patch.getIntrinsicWidth() / bounds.width(), patch.getIntrinsicHeight() / bounds.height());
        }
        if (scale > 1f)
        {
            matrix4.reset();

            // Removing the padding restores r, so it can be re-expanded by padding / scale and
            // then scaled up, as in drawContent2.
            bounds.set(
                    bounds.left + padding.left,
                    bounds.top + padding.top,
                    bounds.right - padding.right,
                    bounds.bottom - padding.bottom
            );

            {
                matrix4.preScale(scale, scale);
                bounds.set(
                        bounds.left - padding.left / scale,
                        bounds.top - padding.top / scale,
                        bounds.right + padding.right / scale,
                        bounds.bottom + padding.bottom / scale);
                matrix4.mapRect(bounds);
            }

            matrix4.reset();
            matrix4.preScale(1f / scale, 1f / scale);
            canvas.concat(matrix4);
        }

        drawBounds.set(
                (int) bounds.left,
                (int) bounds.top,
                (int) bounds.right,
                (int) bounds.bottom
        );

        patch.setBounds(drawBounds);
        patch.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public final Rect getFramePadding()
    {
        // Returns a shared scratch copy that each call overwrites, so a caller that keeps the
        // result sees the values from later calls.
        tempPadding.set(padding);
        return tempPadding;
    }
}
