/*
 * Draws plain text in one pass, with an optional gradient, optional underline and optional
 * stroke-only rendering, on top of TextStyle's base draw.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

public class TextStyleOriginal extends TextStyle {
    public TextStyleOriginal(String textFont, int textColor) {
        this(textFont, textColor, COLOR_FLAG_TEXT, null);
    }

    public TextStyleOriginal(String textFont, int textColor, int flag, TextStyleGradient gradient) {
        super(0, 0, 0, 0, 0, 0, textFont, textColor, flag, gradient, null);

        if (hasFlag(FLAG_UNDERLINED)) {
            // Sets rather than adds 50 raw pixels below the text for the underline; correctBounds
            // still passes it through scaleValue.
            correctionBottom = 50;
        }
    }

    public TextStyleOriginal(TextStyle textStyle) {
        super(textStyle);
    }

    public TextStyleOriginal(Parcel in) {
        super(in);
    }

    @Override
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        if (hasFlag(FLAG_DRAW_FORCE_STROKE)) {
            // Switches the caller's paint itself to STROKE before the base pass draws with it.
            textPaint.setStyle(Paint.Style.STROKE);
        }
        super.draw(canvas, drawer, textPaint, displayPixelSize, rotationDegrees, stepIdx);
    }

    public static final Parcelable.Creator<TextStyleOriginal> CREATOR = new TextStyleOriginalCreator();
}
