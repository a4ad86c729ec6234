/*
 * Text view that draws its text as a preview of a TextStyle instead of the normal text rendering.
 * setTextStyle stores the style and applies it to the view, and onDraw centers the text's outline
 * bounds in the view and hands them to the style's drawPreview.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvenia.stickers.models.TextStyle;

public class TextStylePreView extends AppCompatTextView {
    private TextStyle                 textStyle;
    /**
     * Reused on every draw, as are mPath and mBounds, so onDraw allocates none of them.
     */
    final Paint.FontMetrics fontMetrics;

    private Path mPath;

    private RectF mBounds;

    public TextStylePreView(Context context)
    {
        super(context);
        this.textStyle = TextStyle.getDefaultTextStyle();
        this.fontMetrics = new Paint.FontMetrics();
        this.mPath = new Path();
        this.mBounds = new RectF();
    }

    public TextStylePreView(Context context,
        AttributeSet attributeset)
    {
        super(context, attributeset);
        this.textStyle = TextStyle.getDefaultTextStyle();
        this.fontMetrics = new Paint.FontMetrics();
        this.mPath = new Path();
        this.mBounds = new RectF();
    }

    public TextStylePreView(Context context,
        AttributeSet attributeset,
        int i)
    {
        super(context, attributeset, i);
        this.textStyle = TextStyle.getDefaultTextStyle();
        this.fontMetrics = new Paint.FontMetrics();
        this.mPath = new Path();
        this.mBounds = new RectF();
    }

    public TextStyle getTextStyle()
    {
        return (textStyle);
    }

    public void setTextStyle(TextStyle ts)
    {
        textStyle = ts;
        ts.stylize(this);
    }

    protected void onDraw(Canvas canvas)
    {
        TextPaint paint = getPaint();

        String s = getText().toString();

        mPath.reset();
        paint.getTextPath(s, 0, s.length(), 0, 0, mPath);

        mPath.computeBounds(mBounds, true);
        mBounds.offsetTo(getWidth() / 2 - mBounds.width() / 2, getHeight() / 2 - mBounds.height() / 2);

        paint.getFontMetrics(fontMetrics);
        // Shifts the box up, never down, when its bottom plus the font descent would pass the
        // view's height: height 100, bottom 90 and descent 20 give an offset of -10.
        float offset = Math.min(0, getHeight() - mBounds.bottom - fontMetrics.descent);
        mBounds.offset(0, offset);
        // super.onDraw is not called, so only drawPreview paints the text.
        textStyle.drawPreview(getContext(), canvas, s, mBounds, paint);
    }

}
