/*
 * Draws text in two steps selected by stepIdx. Step 0 draws a wide outline stroke with a shadow
 * layer and an ADD transfer mode, and later steps draw the text fill with any gradient. The drawer
 * is released only after a fill step, so the outline step leaves its fields in place. The style
 * also reports that it must be drawn from a bitmap and uses tighter line spacing.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.utils.Utils;

public class TextStyleKbdLayout15Style extends TextStyle {
    public static final Parcelable.Creator<TextStyleKbdLayout15Style> CREATOR = new TextStyleKbdLayout15StyleCreator();
    /**
     * Points at the base reusedPaint; it is assigned in both constructors because this class has
     * no field initialiser for it.
     */
    private TextPaint outlinePaint;

    public TextStyleKbdLayout15Style(int outColor, float outlineRadius,
                                     int inColor, float shadowRadius, float shadowDx, float shadowDy,
                                     String textFont,
                                     int textColor,
                                     int flag
    ) {
        super(
                inColor,
                outColor,
                Utils.dpToPxFloat(shadowRadius),
                Utils.dpToPxFloat(shadowDx),
                Utils.dpToPxFloat(shadowDy),
                Utils.dpToPxFloat(outlineRadius),
                textFont,
                textColor,
                flag,
                null,
                null
        );

        outlinePaint = reusedPaint;

        // Zero unless FLAG_DRAW_OUTLINE_ON_OFFSET is set, which the registered style 1001 does not
        // set.
        float outlineStrokeRadius = hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0F;

        // For style 1001 (outline 20 dp, shadow radius 1 dp, no offset) left becomes min(0, min(-1
        // dp, -20 dp)) = -20 dp, and right likewise +20 dp, so the outline width dominates.
        correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - outlineStrokeRadius, -mOutlineRadius));
        correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - outlineStrokeRadius, -mOutlineRadius));
        correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + outlineStrokeRadius, mOutlineRadius));
        correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + outlineStrokeRadius, mOutlineRadius));
    }

    public TextStyleKbdLayout15Style(Parcel in) {
        super(in);
        outlinePaint = reusedPaint;
    }

    /**
     * Copies the caller's paint, then turns it into the outline stroke with its shadow; the stroke
     * width is scaled without the text-size factor, while the shadow offsets use it.
     */
    private void initOutlinePaint(TextPaint textPaint, PointF displayPixelSize, TextStyleDrawer drawer, int rotationDegrees) {
        outlinePaint.set(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        setStrokeJoinRound(outlinePaint);
        outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

        int strokeColor = getOpacityColorByPaint(textPaint, mOutColor);
        outlinePaint.setColor(strokeColor);

        int shadowColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ?
                getPaintColor(textPaint, mInColor)
                : getOpacityColorByPaint(textPaint, mInColor);

        reusedPointF.set(mShadowDx, mShadowDy);
        // The shadow offset is rotated with the text so it keeps its direction relative to the
        // glyphs.
        TextStyle.rotate(reusedPointF, rotationDegrees);

        float shadowRadius = scaleValue(mShadowRadius, displayPixelSize);
        outlinePaint.setShadowLayer(limitRadius(shadowRadius),
                scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer),
                shadowColor
        );

        // A new ADD transfer mode is created on every call.
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    @Override
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        // Step 0 draws the outline and does not release the drawer.
        if (stepIdx == 0) {
            initOutlinePaint(textPaint, displayPixelSize, drawer, rotationDegrees);
            drawer.draw(outlinePaint);
        } else {
            // Any other step draws the fill and releases the drawer.
            drawer.draw(getGradient(textPaint));
            drawer.release();
        }
    }

    @Override
    public boolean forceDrawFromBitmap() {
        return true;
    }

    @Override
    public int getDrawTextStepsCount() {
        // Callers run draw with stepIdx 0 and then 1.
        return 2;
    }

    @Override
    public float getLineSpacingMultiplier() {
        return 0.8F;
    }
}
