/*
 * Reports the outcome of an abuse report with a toast on the application context. An HTTP success
 * status shows the sent message, any other status shows the error message, and a transport failure
 * goes to ErrorHandler. Nothing is shown once the owning activity has died.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserActivity$26$1 implements Callback<Void> {
    final /* synthetic */ NewPhotoChooserActivity$26 this$1;
    final /* synthetic */ Context val$applicationContext;

    NewPhotoChooserActivity$26$1(NewPhotoChooserActivity$26 this$1, Context context) {
        this.this$1 = this$1;
        this.val$applicationContext = context;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> resp) {
        if (!Utils.isActivityDead(this.this$1.this$0)) {
            // Only the raw HTTP status decides success here. The Void response has no body to
            // inspect.
            if (resp.raw().isSuccessful()) {
                Utils.showToast(this.val$applicationContext, R.string.mixes_report_sent, ToastType.MESSAGE);
            } else {
                Utils.showToast(this.val$applicationContext, R.string.mixes_error_sending_report, ToastType.ERROR);
            }
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // A failure never reaches onResponse, so each outcome produces exactly one message.
        if (!Utils.isActivityDead(this.this$1.this$0)) {
            ErrorHandler.showError(this.val$applicationContext, t);
        }
    }
}
