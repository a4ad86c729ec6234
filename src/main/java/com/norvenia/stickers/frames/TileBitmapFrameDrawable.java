/*
 * Draws the frame as a stroked rectangle whose paint repeats the decoded bitmap in both
 * directions. The stroke is centred on the rect's edge, so half its width falls outside, and the
 * padding of half the bitmap height reports that. If the resource can't be decoded, nothing is
 * drawn and both the padding and the stroke width stay zero.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * A frame drawn as a band of a repeated bitmap around the rect; the band is as wide as the bitmap
 * is tall and lies half outside the rect.
 */
public class TileBitmapFrameDrawable extends FrameDrawable {
    private final Bitmap tile;
    private final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect padding = new Rect();

    public TileBitmapFrameDrawable(Context context, Frame frame, int drawableId) {
        super(context, frame);
        tile = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (tile != null) {
            tilePaint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            // Integer halving: a 9-pixel-tall tile gives 4 pixels of padding while the stroke is 9
            // wide, so 4.5 pixels lie outside.
            int half = tile.getHeight() / 2;
            padding.set(half, half, half, half);
        }
        tilePaint.setStyle(Paint.Style.STROKE);
        tilePaint.setStrokeWidth(tile != null ? tile.getHeight() : 0);
    }

    @Override
    protected void drawContent2(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot) {
        drawInRect(canvas, getRect());
    }

    @Override
    public void drawInRect(Canvas canvas, RectF r) {
        if (tile == null) {
            return;
        }
        canvas.drawRect(r, tilePaint);
    }

    @Override
    public Rect getFramePadding() {
        return padding;
    }
}
