/*
 * Facebook LoginManager callback, registered in onViewCreated through the fragment's
 * CallbackManager. A cancel logs a login cancellation with Facebook as the screen owner. An error
 * shows a snackbar on the Facebook container whose action restarts Facebook login. A success
 * passes the new access token to authWithFacebook, which starts the backend auth. Every branch is
 * skipped once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class CompositionLoginFragment$6 implements FacebookCallback<LoginResult> {
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$6(CompositionLoginFragment compositionLoginFragment) {
        this.fragment = compositionLoginFragment;
    }

    @Override
    public final void onCancel() {
        if (!Utils.isFragmentDead(this.fragment)) {
            AnalyticsEvent.logLoginCancel(this.fragment.getContext(), this.fragment.from, null, AnalyticsEvent.LoginScreenOwner.Facebook);
        }
    }

    @Override
    public final void onError(FacebookException facebookException) {
        if (!Utils.isFragmentDead(this.fragment)) {
            Context context = this.fragment.getContext();
            ErrorHandler.showErrorSnackbar(context, facebookException, this.fragment.fbContainer, new CompositionLoginFragment$6$1(this, context), false);
        }
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        if (!Utils.isFragmentDead(this.fragment)) {
            new StringBuilder("onSuccess: ").append(loginResult);
            // Loading is switched on inside authWithFacebook, not here.
            this.fragment.authWithFacebook(this.fragment.getContext(), loginResult.getAccessToken());
        }
    }
}
