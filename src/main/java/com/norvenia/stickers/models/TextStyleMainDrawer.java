/*
 * Draws text along a Path with Canvas.drawTextOnPath. TextStyle loads the canvas, text, path and
 * offsets through setFields before each pass, and release clears the object references afterwards.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextPaint;

/* package */ class TextStyleMainDrawer implements TextStyleDrawer {
    private Canvas canvas;
    private String text;
    private Path path;
    private float hOffset;
    private float vOffset;
    final TextStyle textStyle;

    /* package */ TextStyleMainDrawer(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * hOffset moves along the path and vOffset away from it, positive below.
     */
    final void setFields(final Canvas canvas, final String text, final Path path,
                         final float hOffset, final float vOffset) {
        this.canvas = canvas;
        this.text = text;
        this.path = path;
        this.hOffset = hOffset;
        this.vOffset = vOffset;
    }

    @Override
    public void draw(TextPaint textPaint) {
        // Needs setFields since the last release; otherwise the canvas is null.
        canvas.drawTextOnPath(text, path, hOffset, vOffset, textPaint);
    }

    @Override
    public void release() {
        canvas = null;
        text = null;
        path = null;
    }
}
