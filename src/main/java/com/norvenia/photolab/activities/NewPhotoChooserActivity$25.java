/*
 * Refreshes a shared CompositionModel from a server response and then updates the activity's
 * counters. On a response that ErrorHandler accepts, the like count, the caller's like and owner
 * flags and the child count are copied into the model, and the model is marked current. The
 * comment, repost and like counters are then redrawn, and the optional Runnable runs last so it
 * sees the updated model. Responses and failures that arrive after the activity has died are
 * dropped.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserActivity$25 implements Callback<CompositionAPI.Doc> {
    final /* synthetic */ NewPhotoChooserActivity this$0;
    final /* synthetic */ CompositionModel val$composition;
    final /* synthetic */ Activity val$context;
    final /* synthetic */ Runnable val$onSucess;

    NewPhotoChooserActivity$25(NewPhotoChooserActivity this$0, Activity activity, CompositionModel compositionModel, Runnable runnable) {
        this.this$0 = this$0;
        this.val$context = activity;
        this.val$composition = compositionModel;
        this.val$onSucess = runnable;
    }

    @Override
    public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> resp) {
        // The activity is checked first, so a dead activity never reaches the error handler. The
        // body is read only when handleResponseError returns true.
        if (!Utils.isActivityDead(this.this$0) && ErrorHandler.handleResponseError(this.val$context, resp)) {
            CompositionAPI.Doc doc = resp.body();
            this.val$composition.likes = doc.likes;
            this.val$composition.meLiked = doc.isMeLiked();
            this.val$composition.meOwner = doc.isMeOwner();
            this.val$composition.amountChildren = doc.amountChildren;
            // The outdated flag is cleared only after every field has been copied, so the model is
            // never marked current while half updated.
            this.val$composition.outdated = false;
            // The redraws come after the model writes because the counters are read back from the
            // refreshed model.
            this.this$0.updateCommentCount();
            this.this$0.updateRepostCount();
            this.this$0.updateLikeCount();
            // The Runnable is optional. When it is null the refresh ends with the redraws.
            if (this.val$onSucess != null) {
                this.val$onSucess.run();
            }
        }
    }

    @Override
    public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
        // On failure the model is left untouched, and the error is shown against the collapsing
        // toolbar view.
        if (!Utils.isActivityDead(this.this$0)) {
            ErrorHandler.showErrorInView(this.val$context, t, this.this$0.collapsingToolbar);
        }
    }
}
