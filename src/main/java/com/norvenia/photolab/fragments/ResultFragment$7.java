/*
 * Animation listener attached only to fade-outs of the overlay. When the fade ends, it sets the
 * view GONE so the transparent view no longer takes part in layout. Nothing is done if the
 * fragment is dead.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.view.View;

import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$7 extends SimpleAnimatorListener {
    final ResultFragment fragment;
    final View view;

    ResultFragment$7(ResultFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (Utils.isDead(this.fragment))
            return;
        this.view.setVisibility(View.GONE);
    }
}
