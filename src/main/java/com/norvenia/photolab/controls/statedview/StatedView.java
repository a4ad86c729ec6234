package com.norvenia.photolab.controls.statedview;

/**
 * A view that shows a checked state; the state is added to the view's drawable state as
 * android.R.attr.state_checked, so selectors in its background and foreground follow it.
 */
public interface StatedView {
    void setChecked(boolean checked);
}
