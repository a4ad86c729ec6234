package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;

/**
 * Marks a zone of the image, e.g. the part a crop keeps: drawn as an outline only.
 */
public class CropZoneStickerDrawable extends StickerDrawable {
    private final Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pixelRect = new RectF();

    public CropZoneStickerDrawable(Context context, Bundle savedData) {
        super(context, savedData);
        zonePaint.setStyle(Paint.Style.STROKE);
        zonePaint.setColor(frameColor);
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.CropZone;
    }

    @Override
    protected void drawContent(Canvas canvas, Matrix parentMatrix, Matrix startMatrix, PointF contentSize) {
        parentMatrix.mapRect(pixelRect, drawRect);
        if (pixelRect.width() <= 0 || pixelRect.height() <= 0) {
            return;
        }
        // A hairline in screen pixels, whatever the canvas scale.
        zonePaint.setStrokeWidth(rotateByMatrix ? drawRect.width() / pixelRect.width() * 2f : 2f);
        canvas.drawRect(rotateByMatrix ? drawRect : pixelRect, zonePaint);
    }
}
