/*
 * Retry action for the snackbar shown when the Facebook backend auth request fails. Unless the
 * fragment is dead, it calls authWithFacebook again with the same access token that the failed
 * callback held.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.Utils;

class CompositionLoginFragment$8$2 implements View.OnClickListener {
    final CompositionLoginFragment$8 authCallback;

    CompositionLoginFragment$8$2(CompositionLoginFragment$8 compositionLoginFragment$8) {
        this.authCallback = compositionLoginFragment$8;
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isFragmentDead(this.authCallback.fragment)) {
            CompositionLoginFragment compositionLoginFragment = this.authCallback.fragment;
            compositionLoginFragment.authWithFacebook(compositionLoginFragment.getContext(), this.authCallback.token);
        }
    }
}
