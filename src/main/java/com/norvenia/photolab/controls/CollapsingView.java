/*
 * Wraps a view with a fixed top-left gravity; updatePivot moves the view's pivot to the matching
 * corner so that scaling grows or shrinks from there.
 */
package com.norvenia.photolab.controls;

import android.view.Gravity;
import android.view.View;

public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view) {
        this.view = view;
        gravity = Gravity.TOP | Gravity.LEFT;
    }

    public final void updatePivot() {
        view.setPivotX(((gravity & Gravity.LEFT) == Gravity.LEFT) ? 0 : view.getWidth());
        view.setPivotY(((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) ? view.getHeight() : 0);
    }
}
