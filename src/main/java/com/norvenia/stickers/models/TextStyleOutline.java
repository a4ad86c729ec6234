/*
 * Draws a stroked outline pass and then the filled text pass on top of it. In outline-only mode it
 * draws just the stroke, taking its colour and any gradient from the caller's paint. The
 * constructor grows the correction bounds by the outline width on every side.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.utils.Utils;

public class TextStyleOutline extends TextStyle {
    /**
     * Aliases the base reusedPaint; initOutlinePaint copies the caller's paint into it before each
     * use.
     */
    private TextPaint outlinePaint = reusedPaint;

    public TextStyleOutline(int outColor,
                            float outlineRadius,
                            String textFont,
                            int textColor,
                            int flag,
                            TextStyleGradient gradient) {
        super(0, outColor, 0F, 0F, 0F, Utils.dpToPxFloat(outlineRadius), textFont, textColor, flag, gradient, null);

        // The outline straddles the glyph edges, so each side grows by the full converted width.
        correctionLeft += -mOutlineRadius;
        correctionTop += -mOutlineRadius;
        correctionRight += mOutlineRadius;
        correctionBottom += mOutlineRadius;
    }

    public TextStyleOutline(Parcel in) {
        super(in);
    }

    public TextStyleOutline(TextStyle textStyle) {
        super(textStyle);
    }

    public TextStyleOutline(int outColor,
                            float outlineRadius,
                            String textFont,
                            int textColor) {
        this(outColor, outlineRadius, textFont, textColor, COLOR_FLAG_TEXT, null);
    }

    public boolean isOutlineOnly() {
        return hasFlag(FLAG_DRAW_OUTLINE_ONLY);
    }

    private void initOutlinePaint(TextPaint textPaint, PointF displayPixelSize) {
        outlinePaint.set(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        setStrokeJoinRound(outlinePaint);
        outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

        // Outline-only strokes use the paint's colour, which stylize sets from mOutColor under
        // COLOR_FLAG_OUT; otherwise mOutColor's RGB is used with alpha capped by the paint.
        int strokeColor = isOutlineOnly() ?
                textPaint.getColor()
                : getOpacityColorByPaint(textPaint, mOutColor);

        outlinePaint.setColor(strokeColor);
    }

    @Override
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        // In outline-only mode the gradient paint is copied into the outline paint so the stroke
        // carries the shader.
        initOutlinePaint(isOutlineOnly() ? getGradient(textPaint) : textPaint, displayPixelSize);
        drawer.draw(outlinePaint);
        if (!isOutlineOnly()) {
            drawer.draw(getGradient(textPaint));
        }
        drawer.release();
    }

    public static final Parcelable.Creator<TextStyleOutline> CREATOR = new TextStyleOutlineCreator();
}
