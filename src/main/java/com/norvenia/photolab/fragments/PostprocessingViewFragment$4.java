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
     * Pairs with the long-press listener. Action codes 1, 3 and 4 are ACTION_UP, ACTION_CANCEL and
     * ACTION_OUTSIDE, and each reverses the fade. Returns false so the view still receives every
     * event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (Utils.isTouchBlocked(v)) {
            return false;
        }
        switch (event.getAction()) {
            case 1:
            case 3:
            case 4:
                Drawable drawable = this.fragment.collageView.getImageDrawable();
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
