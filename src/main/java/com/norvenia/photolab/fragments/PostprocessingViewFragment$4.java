/*
 * Touch listener that undoes the long-press transition when the finger lifts or the gesture ends,
 * using the same duration as the fade in.
 */
package com.norvenia.photolab.fragments;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.norvenia.photolab.controls.ExtendedTransitionDrawable;
import com.norvenia.photolab.utils.Utils;

class PostprocessingViewFragment$4 implements View.OnTouchListener {
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$4(PostprocessingViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Pairs with the long-press listener. ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE each reverse
     * the fade. Returns false so the view still receives every event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Blocked touches reverse nothing, matching the long-press listener, which starts nothing
        // then.
        if (Utils.isTouchBlocked(v)) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                Drawable drawable = this.fragment.collageView.getImageDrawable();
                // A plain image, shown before the main result has loaded, has no transition to
                // reverse.
                if (drawable instanceof ExtendedTransitionDrawable) {
                    ExtendedTransitionDrawable d = (ExtendedTransitionDrawable) drawable;
                    d.reverseTransition(d.transitionDurationMillis);
                    break;
                }
                break;
        }
        return false;
    }
}
