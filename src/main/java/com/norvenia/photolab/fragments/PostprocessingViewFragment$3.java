/*
 * Long-press handler that starts the transition of the collage view's ExtendedTransitionDrawable,
 * using that drawable's own duration; the touch listener reverses it on release.
 */
package com.norvenia.photolab.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.norvenia.photolab.controls.ExtendedTransitionDrawable;
import com.norvenia.photolab.utils.Utils;

class PostprocessingViewFragment$3 implements View.OnLongClickListener {
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$3(PostprocessingViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false while touch is blocked leaves the long press unconsumed.
        if (Utils.isTouchBlocked(v)) {
            return false;
        }
        Drawable drawable = this.fragment.collageView.getImageDrawable();
        if (drawable instanceof ExtendedTransitionDrawable) {
            ExtendedTransitionDrawable d = (ExtendedTransitionDrawable) drawable;
            d.startTransition(d.transitionDurationMillis);
        }
        // Consumed even when the image is not a transition drawable.
        return true;
    }
}
