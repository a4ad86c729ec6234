/*
 * Draws a rectangle around the text bounds, padded by 10 dp and grown by the same amount in the
 * correction bounds. It is filled or outlined depending on the outline width and coloured from
 * mOutColor. The text itself is drawn by the base single-pass draw, and with
 * FLAG_BACKGROUND_SEPARATE the rectangle is skipped in favour of the band that drawTextOnPath
 * draws.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.utils.Utils;

public class TextStyleBackground extends TextStyle {
    public static final Parcelable.Creator<TextStyleBackground> CREATOR = new TextStyleBackgroundCreator();
    /**
     * Field initialisers run after super() returns, so padding is already set when the constructor
     * body adds it to the correction bounds.
     */
    private final float padding = Utils.dpToPx(10);
    /**
     * Aliases the base reusedPaint; initBackgroundPaint resets its flags, style, width and colour
     * before each use.
     */
    private TextPaint backgroundPaint = reusedPaint;

    public TextStyleBackground(int outColor,
                               float outlineRadius,
                               String textFont,
                               int textColor,
                               int flag) {
        super(
                0,
                outColor,
                0.0F,
                0.0F,
                0.0F,
                Utils.dpToPxFloat(outlineRadius),
                textFont,
                textColor,
                flag,
                null,
                null
        );

        // Adds 10 dp on every side so correctBounds covers the padded rectangle.
        correctionLeft += -padding;
        correctionTop += -padding;
        correctionRight += padding;
        correctionBottom += padding;
    }

    public TextStyleBackground(TextStyle textStyle) {
        super(textStyle);
    }

    public TextStyleBackground(Parcel in) {
        super(in);
    }

    public TextStyleBackground(int outColor,
                               String textFont,
                               int textColor) {
        // Outline width 0 gives a filled rectangle, and the text colour is the user-editable one.
        this(outColor, 0, textFont, textColor, TextStyle.COLOR_FLAG_TEXT);
    }

    private void initBackgroundPaint(TextPaint textPaint, PointF displayPixelSize) {
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // A positive outline width gives a hollow frame of that width, and zero gives a solid box.
        backgroundPaint.setStyle(mOutlineRadius > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

        int color = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ?
                getPaintColor(textPaint, mOutColor)
                : getOpacityColorByPaint(textPaint, mOutColor);
        backgroundPaint.setColor(color);
    }

    @Override
    public void drawBackground(Canvas canvas, RectF bounds,
                               float rotationDegrees, TextPaint textPaint, PointF displayPixelSize, TextStyleDrawer drawer) {
        if (hasFlag(FLAG_BACKGROUND_SEPARATE)) return;

        initBackgroundPaint(textPaint, displayPixelSize);
        reusedRectF.set(bounds);
        // The padding is reduced by the outline width before scaling, and the rectangle is grown
        // by the result.
        float padding = scaleValue(this.padding - mOutlineRadius, displayPixelSize);
        reusedRectF.inset(-padding, -padding);

        // Rotation turns the rectangle about its own centre and restores the canvas afterwards.
        if (rotationDegrees == 0) {
            canvas.drawRect(reusedRectF, backgroundPaint);
        } else {
            canvas.save();
            reusedMatrix.setRotate(rotationDegrees, reusedRectF.centerX(), reusedRectF.centerY());
            canvas.concat(reusedMatrix);
            canvas.drawRect(reusedRectF, backgroundPaint);
            canvas.restore();
        }
    }
}
