/*
 * Forces the layout, or the area inside its padding, to a width/height ratio. onMeasure first
 * measures normally, and with ratio 0 it stops there. In padding mode it keeps the measured size,
 * centres the content by setting padding from paddingRect, then measures again. Otherwise it
 * re-measures with exact sizes chosen by basicSide. The setters for side, ratio and padding mode
 * request a new layout only when the value changes.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.norvenia.photolab.R;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.utils.Utils;

/*
 * FrameLayout, constrains its child views to a specified proportion.
 */
public class ProportionalFrameLayout extends StatedFrameLayout {

    public static final String TAG = Utils.getTag(ProportionalFrameLayout.class);

    /**
     * 0 turns off all adjustment.
     */
    private float ratio = 0f; // width / height

    // 0 - none, 1 - horizontal, 2 - vertical, 3 and 4 - chosen by orientation
    private int basicSide = 0;

    /**
     * Padding computed in padding mode; it overrides padding set elsewhere, because onMeasure
     * restores it at the start of every pass.
     */
    private final Rect paddingRect = new Rect();

    private boolean paddingMode = false;

    /**
     * Extra pixels added to the height, and only when width is the basic side.
     */
    private int sideOffset;

    public ProportionalFrameLayout(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ProportionalFrameLayout(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        if(attrs != null){
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout, defStyleAttr, defStyleRes);
            // Styleable indices are 0 for the basic side, 3 for the ratio, 2 for padding mode and
            // 1 for the side offset; the side setter maps unknown values to 0.
            setBasicSide(array.getInt(0, 0));
            setRatio(array.getFloat(3, 0f));
            setPaddingMode(array.getBoolean(2, false));
            sideOffset = array.getDimensionPixelOffset(1, 0);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(paddingMode) {
            // Re-applies the stored padding if something else changed it, so the first
            // super.onMeasure sees the padding this layout computed.
            if(getPaddingLeft() != paddingRect.left || getPaddingTop() != paddingRect.top
                    || getPaddingRight() != paddingRect.right || getPaddingBottom() != paddingRect.bottom){
                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate new size if need
        if(ratio != 0f) {

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // view not measured yet
            if (width <= 0 && height <= 0) {
                return;
            }

            final int newWidth, newHeight;

            if(paddingMode) {
                // Compares the content width with the content height times the ratio; when the
                // current padding already gives the ratio, the pass keeps it.
                float diff = width - paddingRect.left - paddingRect.right - (height - paddingRect.top - paddingRect.bottom) * ratio;
                // view measured, but size is not match
                if (Math.abs(diff) <= 0.01) {
                    return;
                }

                // Example: measured at 400x200 with ratio 1, 2 > 1, so free = 400 - 200 = 200 and
                // the left and right padding become 100 each. Padding is computed from the full
                // measured size, so earlier padding does not add up.
                if (width / (float) height > ratio) { // too wide - add horizontal padding
                    float free = width - ratio * height;
                    paddingRect.left = Math.round(free / 2);
                    paddingRect.right = Math.round(free - paddingRect.left);
                    paddingRect.bottom = paddingRect.top = 0;

                } else { // too tall - add vertical padding
                    float free = height - width / ratio;
                    paddingRect.top = Math.round(free / 2);
                    paddingRect.bottom = Math.round(free - paddingRect.top);

                    paddingRect.left = paddingRect.right = 0;
                }

                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
                // Measures again so the children see the new padding.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            } else {
                float diff = width - ratio * height;
                //view measured, but sizes is not match
                if(Math.abs(diff) <= 0.01){
                    return;
                }

                // Resolves 3 and 4 from the measured shape: 3 picks width (1) when the view is
                // taller than wide, and 4 picks it when the view is wider than tall; equal sides
                // go to height (2).
                int basicSideValue = basicSide;
                switch (basicSide){
                    case 3: {
                        basicSideValue = width < height ? 1 : 2;
                        break;
                    }
                    case 4: {
                        basicSideValue = width > height ? 1 : 2;
                        break;
                    }
                }

                // Example with ratio 1.5 and a 300x300 measure: side 1 gives 300 x (sideOffset +
                // 200), side 2 gives 450 x 300, and side 0 fits inside to give 300 x 200. Sides 1
                // and 2 truncate, while side 0 rounds.
                switch (basicSideValue) {
                    case 1:
                        newWidth = width;
                        newHeight = sideOffset + (int) (width / ratio);
                        break;
                    case 2:
                        newWidth = (int) (height * ratio);
                        newHeight = height;
                        break;
                    default:
                        // side no set
                        if (width / (float) height > ratio) {
                            newWidth = Math.round(height * ratio);
                            newHeight = height;
                        } else {
                            newWidth = width;
                            newHeight = Math.round(width / ratio);
                        }
                }
            }

            // A final pass with EXACTLY specs, so the children are measured against the adjusted
            // size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        }
    }

    public float getBasicSide() {
        return basicSide;
    }

    public void setBasicSide(int basicSide) {
        if (basicSide != 1 && basicSide != 2 && basicSide != 0 &&
                basicSide != 3 && basicSide != 4) {
            basicSide = 0;
        }
        if (this.basicSide == basicSide) {
            return;
        }
        this.basicSide = basicSide;
        requestLayout();
        invalidate();
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        if (this.ratio == ratio) {
            return;
        }
        this.ratio = ratio;
        requestLayout();
        invalidate();
    }

    private void setPaddingMode(boolean inset) {
        if (paddingMode == inset) {
            return;
        }
        paddingMode = inset;
        requestLayout();
        invalidate();
    }
}
