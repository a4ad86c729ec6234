/*
 * Draws a rectangular frame in one color as three nested strokes and reports a fixed padding of 3
 * pixels on each side. The color is parsed from a string, and a string that cannot be parsed
 * leaves it transparent.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.norvenia.stickers.models.StickerKind;

public class ColorFrameDrawable extends FrameDrawable
{
    float strokeSize = 3;
    /**
     * The padding equals the stroke size of 3 on every side.
     */
    private Rect padding = new Rect((int) strokeSize, (int) strokeSize, (int) strokeSize, (int) strokeSize);
    private Rect clipRect = new Rect();
    private Matrix tmpMatrix = new Matrix();
    private int color = Color.TRANSPARENT;

    public ColorFrameDrawable(Context context, Frame frame, String color)
    {
        this(context, frame);
        try
        {
            this.color = Color.parseColor(color);
        }
        catch (IllegalArgumentException e)
        {
            // an unparsable color leaves the frame transparent
        }
    }

    @Override
    public final StickerKind getKind()
    {
        return StickerKind.Image;
    }

    public ColorFrameDrawable(Context context, Frame frame)
    {
        super(context, frame);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void drawContent2(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot)
    {
        // The wide faint stroke goes down first, with narrower, stronger ones on top, so the edge
        // fades outward; for an opaque color the masks give alpha 0x11, 0xAA and 0xFF.
        paint.setColor(color & 0x11FFFFFF);
        paint.setStrokeWidth(5);
        canvas.drawRect(getRect(), paint);

        paint.setColor(color & 0xAAFFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawRect(getRect(), paint);

        paint.setColor(color & 0xFFFFFFFF);
        paint.setStrokeWidth(1);
        canvas.drawRect(getRect(), paint);
    }

    @Override
    public final void drawInRect(Canvas canvas, RectF r)
    {
        // Draws the same three strokes as drawContent2, but on the given rectangle instead of the
        // sticker's own.
        paint.setColor(color & 0x11FFFFFF);
        paint.setStrokeWidth(5);
        canvas.drawRect(r, paint);

        paint.setColor(color & 0xAAFFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawRect(r, paint);

        paint.setColor(color & 0xFFFFFFFF);
        paint.setStrokeWidth(1);
        canvas.drawRect(r, paint);
    }

    @Override
    public final Rect getFramePadding()
    {
        return padding;
    }
}
