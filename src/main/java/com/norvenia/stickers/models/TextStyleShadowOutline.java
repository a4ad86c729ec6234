/*
 * Draws text in three layers. The first is a spread pass, either a blurred shadow or a solid copy
 * translated by the offset. An outline stroke at the text's own position follows, and the text
 * fill goes on top. An optional TextStyleBack box comes from the base drawBackground, and its
 * padding seeds the correction bounds before this constructor adds the shadow and outline extents.
 * initSecondaryPaint must run before each draw because it prepares the spread and outline paints
 * from the current paint.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.utils.Utils;

public class TextStyleShadowOutline extends TextStyle {
    /**
     * Own lazily created paint, separate from reusedPaint, because the outline already uses that
     * paint during the same draw.
     */
    private TextPaint spreadPaint;
    /**
     * Aliases the base reusedPaint and is reset from the caller's paint on every draw.
     */
    private TextPaint outlinePaint = reusedPaint;

    public TextStyleShadowOutline(int outColor,
                                  float outlineRadius,
                                  int inColor,
                                  float shadowRadius, float shadowDx, float shadowDy,
                                  String textFont,
                                  int textColor,
                                  int flag,
                                  TextStyleBack back) {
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
                back
        );

        // With FLAG_DRAW_OUTLINE_ON_OFFSET the outline is also drawn at the offset, so the bounds
        // reach one outline width beyond the shadow.
        float outlineStrokeRadius = hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0F;

        // For style 9 (outline 2 dp, radius near 0, offset 8 dp by 8 dp) left and top grow by 2 dp
        // for the outline, while right and bottom grow by 8 dp for the offset.
        correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - outlineStrokeRadius, -mOutlineRadius));
        correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - outlineStrokeRadius, -mOutlineRadius));
        correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + outlineStrokeRadius, mOutlineRadius));
        correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + outlineStrokeRadius, mOutlineRadius));
    }

    public TextStyleShadowOutline(Parcel in) {
        super(in);
    }

    public TextStyleShadowOutline(TextStyle textStyle) {
        super(textStyle);
    }

    public TextStyleShadowOutline(int outColor,
                                  float outlineRadius,
                                  int inColor,
                                  float shadowRadius, float shadowDx, float shadowDy,
                                  String textFont,
                                  int textColor) {
        this(outColor, outlineRadius, inColor, shadowRadius, shadowDx, shadowDy, textFont, textColor, COLOR_FLAG_TEXT);
    }

    public TextStyleShadowOutline(int outColor,
                                  float outlineRadius,
                                  int inColor,
                                  float shadowRadius, float shadowDx, float shadowDy,
                                  String textFont,
                                  int textColor,
                                  int flag) {
        this(outColor, outlineRadius, inColor, shadowRadius, shadowDx, shadowDy, textFont, textColor, flag, null);
    }

    /**
     * Prepares outline and spread paints from the caller's paint; the radii are scaled without the
     * text-size factor, the shadow offsets with it.
     */
    private void initSecondaryPaint(TextPaint textPaint, PointF displayPixelSize, TextStyleDrawer drawer, int rotationDegrees) {
        float outlineRadius = scaleValue(mOutlineRadius, displayPixelSize);
        float shadowRadius = scaleValue(mShadowRadius, displayPixelSize);
        // Caps both radii at half the text size: size 40 with an outline of 30 gives a factor of
        // 20 / 30, so the outline becomes 20 and the shadow shrinks in proportion. With both radii
        // 0 the division yields infinity (or NaN for size 0), which is not below 1, so nothing
        // changes.
        float outSw = textPaint.getTextSize() / 2F / Math.max(outlineRadius, shadowRadius);
        if (outSw < 1F) {
            outlineRadius *= outSw;
            shadowRadius *= outSw;
        }
        // Sets the join on the caller's paint as well, which the final text pass draws with.
        setStrokeJoinRound(textPaint);

        if (spreadPaint == null) {
            spreadPaint = new TextPaint();
            setStrokeJoinRound(spreadPaint);
        }

        int strokeColor = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mOutColor) : getOpacityColorByPaint(textPaint, mOutColor);

        outlinePaint.set(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineRadius);
        setStrokeJoinRound(outlinePaint);
        outlinePaint.setColor(strokeColor);

        int fillColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mInColor) : getOpacityColorByPaint(textPaint, mInColor);

        spreadPaint.set(textPaint);
        spreadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        spreadPaint.setColor(fillColor);

        reusedPointF.set(mShadowDx, mShadowDy);
        TextStyle.rotate(reusedPointF, rotationDegrees);

        // Offset mode uses the shadow radius as a solid spread stroke and no blur, since draw
        // translates the canvas instead. Force-stroke mode draws an outline-width stroke that
        // casts a shadow in the fill colour. Otherwise a plain fill casts the shadow.
        if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
            spreadPaint.setStrokeWidth(shadowRadius);
        } else if (hasFlag(TextStyle.FLAG_DRAW_FORCE_STROKE)) {
            spreadPaint.setStyle(Paint.Style.STROKE);
            spreadPaint.setStrokeWidth(outlineRadius);
            spreadPaint.setShadowLayer(limitRadius(shadowRadius),
                    scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                    scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer),
                    fillColor
            );
        } else {
            spreadPaint.setStrokeWidth(0F);
            spreadPaint.setShadowLayer(limitRadius(shadowRadius),
                    scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                    scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer),
                    fillColor
            );
        }
    }

    @Override
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        initSecondaryPaint(textPaint, displayPixelSize, drawer, rotationDegrees);
        // The save and restore limit the offset translation to the spread pass and the optional
        // offset outline.
        canvas.save();

        if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
            reusedPointF.set(mShadowDx, mShadowDy);
            TextStyle.rotate(reusedPointF, rotationDegrees);

            // The translation uses scaleValue without the text-size factor, unlike the
            // shadow-layer offsets set in initSecondaryPaint.
            reusedMatrix.setTranslate(scaleValue(reusedPointF.x, displayPixelSize), scaleValue(reusedPointF.y, displayPixelSize));
            canvas.concat(reusedMatrix);
        }

        if (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET)) {
            drawer.draw(outlinePaint);
        }
        drawer.draw(spreadPaint);
        canvas.restore();
        // The outline is drawn again at the text's own position, above the spread.
        drawer.draw(outlinePaint);

        // Under COLOR_FLAG_TEXT the paint's colour is the user's text colour and is used as is.
        // Otherwise the text is drawn in mTextColor, or in the paint's RGB at mTextColor's alpha
        // with FLAG_TEXT_COLOR_FROM_PAINT, capped by the paint alpha. The original colour is
        // restored afterwards.
        if (hasFlag(COLOR_FLAG_TEXT)) {
            drawer.draw(textPaint);
        } else {
            int oldColor = textPaint.getColor();
            textPaint.setColor(getOpacityColorByPaint(textPaint, hasFlag(FLAG_TEXT_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mTextColor) : mTextColor));
            drawer.draw(textPaint);
            textPaint.setColor(oldColor);
        }

        drawer.release();
    }

    public static final Parcelable.Creator<TextStyleShadowOutline> CREATOR = new TextStyleShadowOutlineCreator();
}
