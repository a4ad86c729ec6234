/*
 * Retrofit callback for the backend auth request made with a Google ID token. When
 * ErrorHandler.handleResponseError accepts the response, it reads id, display name and email from
 * the Google account for the login analytics event. It then stores the backend result through
 * UserToken.setToken and calls the fragment's onLoginSuccess. On a transport failure it shows an
 * error snackbar anchored on the fragment's Facebook container, whose action re-sends the same
 * request through CompositionLoginFragment$10$1. Both paths clear loading first and do nothing
 * once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CompositionLoginFragment$10 implements Callback<CompositionAPI.AuthResult> {
    final GoogleSignInAccount account;
    final SocialProvider provider;
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$10(CompositionLoginFragment compositionLoginFragment, GoogleSignInAccount googleSignInAccount, SocialProvider socialProvider) {
        this.fragment = compositionLoginFragment;
        this.account = googleSignInAccount;
        this.provider = socialProvider;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.setLoading(false);
            Context context = this.fragment.getContext();
            if (ErrorHandler.handleResponseError(context, response)) {
                CompositionAPI.AuthResult authResult = response.body();
                // The finally block stores the token and completes the login even if the analytics
                // step throws. If reading the account fails, the three values stay null and the
                // failure is logged together with the call and the response.
                try {
                    String googleId = null;
                    String googleName = null;
                    String googleEmail = null;
                    try {
                        googleId = this.account.getId();
                        googleName = this.account.getDisplayName();
                        googleEmail = this.account.getEmail();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.log("Google login call = " + call);
                        AnalyticsUtils.log("Google login response = " + response);
                        AnalyticsUtils.logException(e, context);
                    }

                    AnalyticsEvent.logLoginResult(context, this.fragment.from, this.provider, googleEmail, googleId, googleName, null, null);
                } finally {
                    // The gender argument is null on this path. Only the Facebook flow derives a
                    // gender, from its profile fields.
                    UserToken.setToken(context, this.provider, authResult, null);
                    this.fragment.onLoginSuccess(this.provider);
                }
            }
        }
    }

    @Override
    public final void onFailure(Call<CompositionAPI.AuthResult> call, Throwable th) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.setLoading(false);
            ErrorHandler.showErrorSnackbar(this.fragment.getContext(), th, this.fragment.fbContainer, new CompositionLoginFragment$10$1(this), false);
        }
    }
}
