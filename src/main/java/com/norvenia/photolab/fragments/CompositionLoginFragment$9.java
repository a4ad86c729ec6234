/*
 * Retrofit callback for the backend auth request made with the stored Instagram token. On an
 * accepted response it reads values from the user returned by InstagramHelper.getInstagramUser for
 * the login analytics event, converting three numeric counts to strings. It then stores the auth
 * result with no gender and calls onLoginSuccess. A transport failure shows a snackbar whose
 * action reruns authWithInstagram. Loading is cleared before the response is inspected, and
 * nothing happens once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.steelkiwi.instagramhelper.InstagramHelper;
import com.steelkiwi.instagramhelper.model.Counts;
import com.steelkiwi.instagramhelper.model.Data;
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

class CompositionLoginFragment$9 implements Callback<CompositionAPI.AuthResult> {
    final SocialProvider provider;
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$9(CompositionLoginFragment compositionLoginFragment, SocialProvider socialProvider) {
        this.fragment = compositionLoginFragment;
        this.provider = socialProvider;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.setLoading(false);
            Context context = this.fragment.getContext();
            if (ErrorHandler.handleResponseError(context, response)) {
                CompositionAPI.AuthResult authResult = response.body();
                // Token storage and completion sit in the finally block, so they run even when
                // reading the user data throws.
                try {
                    // This lookup is outside the inner try. If it throws, the finally block still
                    // stores the token and completes the login, but the analytics event is skipped
                    // and the exception propagates out of onResponse.
                    Data data = InstagramHelper.getInstagramUser(context).a;
                    String instaId = null;
                    String instaNickName = null;
                    String instaCount = null;
                    String instaFollowedBy = null;
                    String instaFollows = null;
                    // The field reads and the intValue conversions share one guard. A null count
                    // throws at its conversion, which leaves that value and every later one null,
                    // while values read earlier keep what was read.
                    try {
                        instaId = data.a;
                        instaNickName = data.c;
                        Counts counts = data.g;
                        // Integer.toString turns a count such as 42 into "42" for the event.
                        instaCount = Integer.toString(counts.a.intValue());
                        instaFollowedBy = Integer.toString(counts.c.intValue());
                        instaFollows = Integer.toString(counts.b.intValue());
                    } catch (Throwable th) {
                        th.printStackTrace();
                        AnalyticsUtils.log("Instagram login call = " + call);
                        AnalyticsUtils.log("Instagram login response = " + response);
                        AnalyticsUtils.logException(th, context);
                    }

                    AnalyticsEvent.logLoginResult(context, this.fragment.from, this.provider, instaCount, instaId, instaNickName, instaFollowedBy, instaFollows);
                } finally {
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
            ErrorHandler.showErrorSnackbar(this.fragment.getContext(), th, this.fragment.fbContainer, new CompositionLoginFragment$9$1(this), false);
        }
    }
}
