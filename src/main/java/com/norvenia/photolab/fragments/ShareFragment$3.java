/*
 * Feeds touches on the collage into the fragment's gestureDetector unless Utils.shouldIgnoreTouch
 * says to skip the view. For a video result every fed touch is reported as consumed; for an image
 * the detector's own result is returned. Ignored touches return false.
 */
package com.norvenia.photolab.fragments;

import android.view.MotionEvent;
import android.view.View;

import com.norvenia.photolab.utils.Utils;

class ShareFragment$3 implements View.OnTouchListener {

    final ShareFragment fragment;

    ShareFragment$3(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        if (!Utils.shouldIgnoreTouch(view)) {
            boolean eventHandled = this.fragment.gestureDetector.onTouchEvent(event);
            result = this.fragment.isVideo ? true : eventHandled;
        }
        return result;
    }
}
