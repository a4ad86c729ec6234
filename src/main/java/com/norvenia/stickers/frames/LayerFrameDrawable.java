/*
 * Stacks several frames, each built by FrameDrawableFactory from one entry of a comma-separated
 * spec list. Drawing, bounds, rotation and alpha are forwarded to every layer in list order, so
 * the first entry is drawn underneath. Its padding is the per-side maximum of the layers'
 * paddings.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class LayerFrameDrawable extends FrameDrawable
{
    private Rect padding = new Rect();

    private FrameDrawable[] layers;

    // layerIds is a comma-separated list of frame specifications
    public LayerFrameDrawable(Context context, Frame frame, String layerIds, boolean isNew)
    {
        super(context, frame);

        ArrayList<Frame> ids = new ArrayList<Frame>();
        int lastCommaIndex = 0;
        try
        {
            int coma;
            do
            {
                // Example: "1|a,2|#fff" yields the specs "1|a" and "2|#fff"; a string with no
                // comma is a single spec, and an empty string yields one spec that parses to type
                // 0.
                coma = layerIds.indexOf(",", lastCommaIndex);
                String id = coma == -1 ? layerIds.substring(lastCommaIndex) : layerIds.substring(lastCommaIndex, coma);
                ids.add(new Frame(id));
                // After the last entry coma is -1, so lastCommaIndex becomes 0, but the loop ends
                // there.
                lastCommaIndex = coma + 1;
            }
            while (coma != -1);
        }
        catch (Exception e)
        {
            // A null list throws at the first indexOf and leaves no layers; an exception partway
            // through keeps the specs parsed so far.
            e.printStackTrace();
        }

        layers = new FrameDrawable[ids.size()];
        for (int i = 0; i < layers.length; i++)
        {
            layers[i] = FrameDrawableFactory.create(context, ids.get(i), isNew);
        }
    }

    @Override
    public final void drawContent2(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot)
    {
        for (FrameDrawable layer : layers)
        {
            // Calling drawContent on each layer runs that layer's drawContent2.
            layer.drawContent(canvas, matrix, sourceBitmapToViewMatrix, sourceBitmapToViewPivot);
        }
    }

    @Override
    public final int applyRect(float left, float top, float right, float bottom, boolean change)
    {
        // Every layer gets the same rectangle, and only this drawable's own result is returned.
        int changedOn = super.applyRect(left, top, right, bottom, change);

        if (layers != null)
        for (FrameDrawable layer : layers)
        {
            layer.applyRect(left, top, right, bottom, change);
        }

        return changedOn;
    }

    @Override
    public final boolean setRotation(float rotation)
    {
        super.setRotation(rotation);

        if (layers == null) return true;

        for (FrameDrawable layer : layers)
        {
            layer.setRotation(rotation);
        }

        return true;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // This drawable draws nothing of its own, so alpha is only forwarded to the layers.
        if (layers == null) return;

        for (FrameDrawable layer : layers)
        {
            layer.setAlpha(alpha);
        }
    }

    @Override
    public final void drawInRect(Canvas canvas, RectF r)
    {
        if (layers == null) return;

        for (FrameDrawable layer : layers)
        {
            layer.drawInRect(canvas, r);
        }
    }

    @Override
    public final Rect getFramePadding()
    {
        // layers is null only until the constructor assigns it.
        if (layers == null) return padding;

        for (FrameDrawable layer : layers)
        {
            Rect padding2 = layer.getFramePadding();
            // padding is never reset, so it keeps the largest value seen on each side across
            // calls; layers with (3,3,3,3) and (10,0,10,0) give (10,3,10,3).
            padding.set(
                    Math.max(padding.left, padding2.left),
                    Math.max(padding.top, padding2.top),
                    Math.max(padding.right, padding2.right),
                    Math.max(padding.bottom, padding2.bottom)
            );
        }
        return padding;
    }
}
