/*
 * Retry action on the snackbar shown when the Google backend auth fails. It re-sends
 * ApiHelper.auth with the provider and ID token that the failed callback held. It attaches a fresh
 * callback built from that callback's fragment, account and provider, and returns early if the
 * fragment is dead.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.utils.Utils;

class CompositionLoginFragment$10$1 implements View.OnClickListener {
    final CompositionLoginFragment$10 googleCallback;

    CompositionLoginFragment$10$1(CompositionLoginFragment$10 compositionLoginFragment$10) {
        this.googleCallback = compositionLoginFragment$10;
    }

    @Override
    public void onClick(View view) {
        CompositionLoginFragment fragment = this.googleCallback.fragment;
        if (Utils.isFragmentDead(fragment)) {
            return;
        }
        // retry the Google auth with the same account
        fragment.setLoading(true);
        ApiHelper.auth(fragment.getContext(), this.googleCallback.provider, this.googleCallback.account.getIdToken())
                .enqueue(new CompositionLoginFragment$10(fragment, this.googleCallback.account, this.googleCallback.provider));
    }
}
