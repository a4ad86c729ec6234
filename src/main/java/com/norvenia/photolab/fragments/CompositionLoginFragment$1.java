/*
 * Click listener that starts Facebook login on the owning fragment with the fragment's current
 * context. It does nothing when Utils.isFragmentDead reports the fragment gone.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.Utils;

class CompositionLoginFragment$1 implements View.OnClickListener {
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$1(CompositionLoginFragment compositionLoginFragment) {
        this.fragment = compositionLoginFragment;
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.loginWithFacebook(this.fragment.getContext());
        }
    }
}
