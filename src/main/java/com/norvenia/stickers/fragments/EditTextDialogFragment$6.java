/*
 * Layout listener that copies the observed view's height onto the fragment's toolbar, both as its
 * layout height and its minimum height. lastHeight starts at -1 so the first positive height
 * applies, and later passes act only when the height changes; e.g. 56 followed by 56 again updates
 * once.
 */
package com.norvenia.stickers.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.norvenia.stickers.utils.Utils;

class EditTextDialogFragment$6 implements ViewTreeObserver.OnGlobalLayoutListener {

    final EditTextDialogFragment fragment;
    final View view;
    private int lastHeight = -1;

    EditTextDialogFragment$6(EditTextDialogFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        if (Utils.isFragmentDead(fragment)) return;

        int height = view.getHeight();
        if (height > 0 && lastHeight != height) {
            lastHeight = height;

            ViewGroup.LayoutParams params = fragment.toolbar.getLayoutParams();
            params.height = height;
            fragment.toolbar.setLayoutParams(params);
            fragment.toolbar.setMinimumHeight(height);
        }
    }
}
