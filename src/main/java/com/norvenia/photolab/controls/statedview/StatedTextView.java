/*
 * Adds Android's checked state to the view's drawable state while the view is checked, so
 * background and text colour selectors switch with it. setChecked stores the flag and asks for a
 * drawable-state rebuild only when the value changes. onCreateDrawableState then reserves one
 * extra slot and merges the checked state into it.
 */
package com.norvenia.photolab.controls.statedview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with a checked state shown through its drawable state (background and text colour
 * selectors).
 */
public class StatedTextView extends AppCompatTextView implements StatedView {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /**
     * Read by onCreateDrawableState. It starts false, so a new view draws unchecked.
     */
    private boolean checked;

    public StatedTextView(Context context) {
        super(context);
    }

    public StatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping an unchanged value avoids a needless drawable-state rebuild.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // extraSpace + 1 reserves the slot that mergeDrawableStates fills; without it the array
        // would have no room for the checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
