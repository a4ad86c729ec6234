/*
 * Draws preview text with its baseline on the bottom-left corner of a rectangle. When the paint
 * carries the palette marker colour, each character is drawn separately in the
 * palettePreviewColors cycle and the paint's colour is restored afterwards.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextPaint;

/* package */ class TextStylePreviewDrawer implements TextStyleDrawer {
    private Canvas canvas;
    private String text;
    private RectF rectF;
    final TextStyle textStyle;

    /* package */ TextStylePreviewDrawer(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    final void setFields(final Canvas canvas, final String text, final RectF rectF) {
        this.canvas = canvas;
        this.text = text;
        this.rectF = rectF;
    }

    private float[] mTextWidths;

    @Override
    public void draw(TextPaint textPaint) {
        if (TextStyle.isDrawPalette(textPaint)) {
            // The buffer is replaced only when missing or too short; the widths are measured for
            // each text.
            if (mTextWidths == null || mTextWidths.length < text.length()) {
                mTextWidths = new float[text.length()];
            }
            textPaint.getTextWidths(text, mTextWidths);
            int oldColor = textPaint.getColor();
            float width = 0F;
            // Each character's x is the sum of the widths of the characters before it, and colours
            // repeat every three characters, so "Hi!" uses colours 0, 1 and 2.
            for (int i = 0, j = 0; i < text.length(); i++) {
                width += i == 0 ? 0F : mTextWidths[i - 1];
                String chr = text.substring(i, i + 1);
                int color = TextStyle.palettePreviewColors[j++ % TextStyle.palettePreviewColors.length];
                textPaint.setColor(color);
                // The rectangle's bottom is the baseline, so descenders extend below it.
                canvas.drawText(chr, rectF.left + width, rectF.bottom, textPaint);
            }
            textPaint.setColor(oldColor);
        } else {
            canvas.drawText(text, rectF.left, rectF.bottom, textPaint);
        }
    }

    @Override
    public void release() {
        canvas = null;
        text = null;
        rectF = null;
    }
}
