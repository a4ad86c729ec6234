/*
 * Handles the reply to the report request sent from the profile toolbar menu by showing a toast.
 * Both callbacks first check that the menu listener's fragment is still alive, so nothing is shown
 * once the screen has gone.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserFeedFragment$1$1 implements Callback<Void> {
    final UserFeedFragment$1 listener;
    final Context context;

    UserFeedFragment$1$1(UserFeedFragment$1 listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        if (!Utils.isFragmentDead(this.listener.fragment)) {
            // Any status outside 200–299 counts as a failed report; onFailure covers calls that
            // got no response at all.
            if (response.isSuccessful()) {
                Utils.showToast(this.context, R.string.mixes_report_sent, ToastType.MESSAGE);
            } else {
                Utils.showToast(this.context, R.string.mixes_error_sending_report, ToastType.ERROR);
            }
        }
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        if (!Utils.isFragmentDead(this.listener.fragment)) {
            ErrorHandler.showError(this.context, t);
        }
    }
}
