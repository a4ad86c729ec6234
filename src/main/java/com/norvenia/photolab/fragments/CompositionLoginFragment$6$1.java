/*
 * Retry action for the Facebook login error snackbar. It restarts loginWithFacebook with the
 * context captured when the error was shown, and that method checks the network again before
 * anything else.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;

class CompositionLoginFragment$6$1 implements View.OnClickListener {
    final Context context;
    final CompositionLoginFragment$6 loginCallback;

    CompositionLoginFragment$6$1(CompositionLoginFragment$6 compositionLoginFragment$6, Context context) {
        this.loginCallback = compositionLoginFragment$6;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        this.loginCallback.fragment.loginWithFacebook(this.context);
    }
}
