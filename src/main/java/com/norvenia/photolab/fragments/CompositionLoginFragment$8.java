/*
 * Retrofit callback for the backend auth request made with a Facebook access token. When
 * ErrorHandler.handleResponseError accepts the response, it does not finish the login itself.
 * Instead it starts an asynchronous Graph "me" request and hands the auth result to
 * CompositionLoginFragment$8$1, which stores the token and completes the login. If building or
 * starting that request throws, the login completes directly without profile data. A rejected
 * response only clears loading; a transport failure shows a snackbar whose action retries with the
 * same token.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CompositionLoginFragment$8 implements Callback<CompositionAPI.AuthResult> {
    /**
     * Kept because both the Graph profile request and the retry snackbar need the full AccessToken
     * object, not just its token string.
     */
    final AccessToken token;
    final SocialProvider provider;
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$8(CompositionLoginFragment compositionLoginFragment, AccessToken accessToken, SocialProvider socialProvider) {
        this.fragment = compositionLoginFragment;
        this.token = accessToken;
        this.provider = socialProvider;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
        if (!Utils.isFragmentDead(this.fragment)) {
            Context context = this.fragment.getContext();
            if (ErrorHandler.handleResponseError(context, response)) {
                CompositionAPI.AuthResult authResult = response.body();
                // Loading is not cleared on this path. The Graph callback leads to onLoginSuccess,
                // which either finishes a CompositionLoginActivity host or clears loading.
                try {
                    // request the profile fields before finishing the login
                    GraphRequest request = GraphRequest.newMeRequest(this.token, new CompositionLoginFragment$8$1(this, authResult));
                    Bundle bundle = new Bundle();
                    // These requested fields are exactly the ones that
                    // CompositionLoginFragment$8$1 reads from the response.
                    bundle.putString("fields", "email,id,name,gender,birthday");
                    request.setParameters(bundle);
                    request.executeAsync();
                } catch (Throwable th) {
                    // Fallback path: loading is cleared, then the token is stored with no gender,
                    // just as when profile reading fails.
                    this.fragment.setLoading(false);
                    th.printStackTrace();
                    UserToken.setToken(context, this.provider, authResult, null);
                    this.fragment.onLoginSuccess(this.provider);
                }
            } else {
                this.fragment.setLoading(false);
            }
        }
    }

    @Override
    public final void onFailure(Call<CompositionAPI.AuthResult> call, Throwable th) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.setLoading(false);
            ErrorHandler.showErrorSnackbar(this.fragment.getContext(), th, this.fragment.fbContainer, new CompositionLoginFragment$8$2(this), false);
        }
    }
}
