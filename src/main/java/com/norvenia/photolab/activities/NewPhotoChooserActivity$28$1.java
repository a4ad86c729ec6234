/*
 * Handles the server reply to a like or unlike. The local count is not changed here. An accepted
 * response makes the activity refetch the document and post the like event afterwards, and a
 * failure shows an error against the collapsing toolbar.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;

import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserActivity$28$1 implements Callback<Void> {
    final /* synthetic */ NewPhotoChooserActivity$28 this$1;
    final /* synthetic */ Activity val$context;
    final /* synthetic */ long val$imageId;
    final /* synthetic */ CompositionModel val$model;

    NewPhotoChooserActivity$28$1(NewPhotoChooserActivity$28 this$1, Activity activity, long j, CompositionModel compositionModel) {
        this.this$1 = this$1;
        this.val$context = activity;
        this.val$imageId = j;
        this.val$model = compositionModel;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> resp) {
        if (!Utils.isActivityDead(this.this$1.this$0) && ErrorHandler.handleResponseError(this.val$context, resp)) {
            // The event posting is passed to fetchDocumentAndRun instead of being posted at once,
            // so the event is sent from that later Runnable.
            this.this$1.this$0.fetchDocumentAndRun(new NewPhotoChooserActivity$28$1$1(this));
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (!Utils.isActivityDead(this.this$1.this$0)) {
            ErrorHandler.showErrorInView(this.val$context, t, this.this$1.this$0.collapsingToolbar);
        }
    }
}
