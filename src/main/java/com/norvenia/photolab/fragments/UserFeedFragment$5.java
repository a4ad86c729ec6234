/*
 * Receives the signed-in user's profile requested by refreshSelfUser and stores it as the self
 * user, keeping the already stored gender; a failure is only printed.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class UserFeedFragment$5 implements Callback<CompositionAPI.UserResult> {
    final Context context;

    UserFeedFragment$5(Context context) {
        this.context = context;
    }

    @Override
    public final void onResponse(Call<CompositionAPI.UserResult> call, Response<CompositionAPI.UserResult> response) {
        // body() is read only after a 2xx response and only while the context is alive.
        if (!Utils.isContextDead(this.context) && response.isSuccessful()) {
            Profile.setSelfUser(this.context, response.body().user, Profile.getGender(this.context));
        }
    }

    @Override
    public final void onFailure(Call<CompositionAPI.UserResult> call, Throwable t) {
        t.printStackTrace();
    }
}
