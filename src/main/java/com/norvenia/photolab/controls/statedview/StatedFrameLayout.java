/*
 * Keeps a checked flag and shows it as android:state_checked in the view's drawable state, so
 * selector drawables can show selection. setChecked refreshes the drawable state only when the
 * flag changes. onCreateDrawableState then adds the checked state on top of the FrameLayout's own
 * states.
 */
package com.norvenia.photolab.controls.statedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with a checked state shown through its drawable state.
 */
public class StatedFrameLayout extends FrameLayout implements StatedView {
    /**
     * One shared array that is merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public StatedFrameLayout(Context context) {
        super(context);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StatedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room for state_checked; without it, mergeDrawableStates would have
        // no space for the added state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
