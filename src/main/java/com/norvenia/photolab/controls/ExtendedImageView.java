/*
 * Scales the drawable to cover the content area (view size minus padding) while keeping its aspect
 * ratio, then slides the overflowing side by a fraction of the spare room. The content size is
 * cached from onSizeChanged and the padding setters, and the drawable size from each overridden
 * image setter. Each of these paths, like setRelativeImageShift, recomputes the matrix through
 * updateImageMatrix. That method does nothing until both sizes are positive, so size, padding and
 * image may arrive in any order, and the last call with valid sizes decides the matrix passed to
 * setImageMatrix.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvenia.photolab.R;

public class ExtendedImageView extends AppCompatImageView {

    /**
     * Fraction of the free space used as the offset: 0 keeps the top or left edges aligned, 1
     * aligns the opposite edges, and 0.5 centres; values outside 0..1 are not clamped.
     */
    private float relativeImageShift;

    /**
     * Width and height inside the padding, kept current by onSizeChanged and updateContentSize.
     */
    private int contentWidth;

    private int contentHeight;

    /**
     * Intrinsic drawable size, or 0 when there is no drawable; a drawable reporting -1 (no
     * intrinsic size) also leaves updateImageMatrix a no-op.
     */
    private int drawableWidth;

    private int drawableHeight;

    public ExtendedImageView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if(attrs != null){
            // The styled value at index 0 becomes the shift, defaulting to 0; the setter also runs
            // updateImageMatrix, which returns early here because the content size is still 0.
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExtendedImageView, defStyleAttr, 0);
            setRelativeImageShift(array.getFloat(0, 0));
            array.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean changed = false;
        // Only the changed dimension is recomputed; padding changes without a resize are handled
        // by updateContentSize.
        if(w != oldw){
            contentWidth = w - getPaddingLeft() - getPaddingRight();
            changed = true;
        }
        if(h != oldh){
            contentHeight = h - getPaddingTop() - getPaddingBottom();
            changed = true;
        }
        if(changed){
            updateImageMatrix();
        }
    }

    private void updateContentSize(int left, int top, int right, int bottom){
        boolean changed = false;

        // Subtracts the padding values passed in; for setPaddingRelative, the start and end values
        // are subtracted as left and right.
        int newContentWidth = getWidth() - left - right;
        if(newContentWidth != contentWidth){
            contentWidth = newContentWidth;
            changed = true;
        }

        int newContentHeight = getHeight() - top - bottom;
        if(newContentHeight != contentHeight){
            contentHeight = newContentHeight;
            changed = true;
        }

        if(changed){
            updateImageMatrix();
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updateContentSize(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        updateContentSize(start, top, end, bottom);
    }

    public float getRelativeImageShift() {
        return relativeImageShift;
    }

    public void setRelativeImageShift(float relativeImageShift) {
        this.relativeImageShift = relativeImageShift;
        updateImageMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageIcon(Icon icon) {
        super.setImageIcon(icon);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateDrawableSize();
        updateImageMatrix();
    }

    /**
     * Must run before updateImageMatrix in each image setter, because the matrix is computed from
     * these cached sizes.
     */
    private void updateDrawableSize(){
        Drawable drawable = getDrawable();
        if(drawable == null){
            drawableWidth = 0;
            drawableHeight = 0;
        } else {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        }
    }

    private void updateImageMatrix(){

        if(contentWidth <= 0 || contentHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0){
            return;
        }

        // compare the aspect ratios of the drawable and the view
        float scale;
        float dx;
        float dy;
        // Cross-multiplied comparison of the two aspect ratios, with no float division. Example: a
        // 400x200 drawable in a 300x300 area gives 120000 > 60000, so scale = 300/200 = 1.5 and
        // the image is 600 wide; a shift of 0.5 then yields dx = (300 - 600) * 0.5 = -150, which
        // centres it.
        if(drawableWidth * contentHeight > contentWidth * drawableHeight){
            // drawable is relatively wider than the view
            // scale to fit view height
            scale = (float) contentHeight / (float) drawableHeight;
            // shift horizontally by the relative part of the free width
            dx = (contentWidth - drawableWidth * scale) * relativeImageShift;
            dy = 0;
        } else {
            // drawable is relatively as wide as the view or narrower
            // scale to fit view width
            scale = (float) contentWidth / (float) drawableWidth;
            // shift vertically by the relative part of the free height
            dx = 0;
            // Here the scaled height is at least contentHeight, so dy is zero or negative for
            // shifts in 0..1.
            dy = (contentHeight - drawableHeight * scale) * relativeImageShift;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The translation is applied after scaling and rounded to whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }

}
