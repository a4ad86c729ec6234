/*
 * Retry action for the snackbar shown when the Instagram backend auth fails. It calls
 * authWithInstagram, which reads the stored Instagram token again and re-sends the backend
 * request.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

class CompositionLoginFragment$9$1 implements View.OnClickListener {
    final CompositionLoginFragment$9 instagramCallback;

    CompositionLoginFragment$9$1(CompositionLoginFragment$9 compositionLoginFragment$9) {
        this.instagramCallback = compositionLoginFragment$9;
    }

    @Override
    public void onClick(View view) {
        this.instagramCallback.fragment.authWithInstagram();
    }
}
