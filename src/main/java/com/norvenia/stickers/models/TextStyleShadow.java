/*
 * Draws text in one pass with a blurred, offset shadow layered onto a copy of the caller's paint
 * held in reusedPaint. The constructor converts sizes from dp and grows the correction bounds
 * toward the side the shadow falls on, and the shadow offset is rotated with the text at draw
 * time.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.utils.Utils;

public class TextStyleShadow extends TextStyle {

    public TextStyleShadow(float shadowRadius,
                           float shadowDx,
                           float shadowDy,
                           int outColor,
                           String textFont,
                           int textColor
    ) {
        // Defaults to COLOR_FLAG_TEXT, making the text colour the user-editable one.
        this(shadowRadius, shadowDx, shadowDy, outColor, textFont, textColor, COLOR_FLAG_TEXT);
    }

    public TextStyleShadow(float shadowRadius,
                           float shadowDx,
                           float shadowDy,
                           int outColor,
                           String textFont,
                           int textColor,
                           int flag
    ) {
        super(
                0,
                outColor,
                Utils.dpToPxFloat(shadowRadius),
                Utils.dpToPxFloat(shadowDx),
                Utils.dpToPxFloat(shadowDy),
                0F,
                textFont,
                textColor,
                flag,
                null,
                null
        );

        // For style 4 (radius near 0, dx -8 dp, dy 4 dp) left grows by 8 dp and bottom by 4 dp,
        // while top and right are unchanged because min and max clamp them at 0.
        correctionLeft += Math.min(0, mShadowDx - mShadowRadius);
        correctionTop += Math.min(0, mShadowDy - mShadowRadius);
        correctionRight += Math.max(0, mShadowDx + mShadowRadius);
        correctionBottom += Math.max(0, mShadowDy + mShadowRadius);
    }

    public TextStyleShadow(Parcel in) {
        super(in);
    }

    public TextStyleShadow(TextStyle textStyle) {
        super(textStyle);
    }

    private void initPaint(TextPaint textPaint, PointF displayPixelSize, TextStyleDrawer drawer, int rotationDegrees) {
        // With FLAG_SHADOW_COLOR_FROM_PAINT the shadow takes the paint's RGB and mOutColor's
        // alpha, which is then capped by the paint alpha.
        int shadowColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? (textPaint.getColor() | 0xFF000000) & (mOutColor | 0x00FFFFFF) : mOutColor;

        reusedPointF.set(mShadowDx, mShadowDy);
        TextStyle.rotate(reusedPointF, rotationDegrees);

        shadowColor = getOpacityColorByPaint(textPaint, shadowColor);

        float shadowRadius = scaleValue(mShadowRadius, displayPixelSize);

        // Blur radius is scaled without the text-size factor, while the rotated offsets use it.
        textPaint.setShadowLayer(limitRadius(shadowRadius),
                scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer),
                shadowColor
        );
    }

    @Override
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        // Copies into reusedPaint so the shadow layer never lands on the caller's paint.
        reusedPaint.set(textPaint);
        initPaint(reusedPaint, displayPixelSize, drawer, rotationDegrees);
        drawer.draw(reusedPaint);
        drawer.release();
    }

    public static final Parcelable.Creator<TextStyleShadow> CREATOR = new TextStyleShadowCreator();
}
