/*
 * Completes a bookmark toggle that has already been sent to the server. On an accepted response
 * the model's bookmark flag is set to the opposite of the state captured when the request was
 * made. The change is then logged and confirmed with a Snackbar, the menu is refreshed, and feeds
 * are told to reload. Errors and failures that come after the activity has died are dropped.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserActivity$27 implements Callback<Void> {
    final /* synthetic */ Context val$applicationContext;
    final /* synthetic */ long val$bookmarkId;
    final /* synthetic */ NewPhotoChooserActivity val$context;
    final /* synthetic */ CompositionModel val$model;
    /**
     * This is the state before the request. Both the new flag and the Snackbar text come from it,
     * not from the model's current value.
     */
    final /* synthetic */ boolean val$wasBookmarked;

    NewPhotoChooserActivity$27(NewPhotoChooserActivity newPhotoChooserActivity, Context context, CompositionModel compositionModel, boolean z, long j) {
        this.val$context = newPhotoChooserActivity;
        this.val$applicationContext = context;
        this.val$model = compositionModel;
        this.val$wasBookmarked = z;
        this.val$bookmarkId = j;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> resp) {
        if (!Utils.isActivityDead(this.val$context) && ErrorHandler.handleResponseError(this.val$applicationContext, resp)) {
            // Example: wasBookmarked false makes meBookmarked true, shows the saved text and adds
            // the action below.
            this.val$model.meBookmarked = !this.val$wasBookmarked;
            AnalyticsEvent.logBookmark(this.val$context.getApplicationContext(), this.val$model.meBookmarked, this.val$bookmarkId, Profile.getUserId(this.val$applicationContext), "photo_chooser");
            // -1 is Snackbar.LENGTH_SHORT.
            Snackbar snackbar = Snackbar.make(this.val$context.coordinatorLayout, this.val$wasBookmarked ? R.string.profile_collection_removed : R.string.profile_collection_saved, -1);
            // Only a new save gets the action that opens the collection. A removal shows plain
            // text.
            if (!this.val$wasBookmarked) {
                snackbar.setActionTextColor(ContextCompat.getColor(this.val$applicationContext, R.color.about_link));
                snackbar.setAction(R.string.profile_collection_show, new NewPhotoChooserActivity$27$1(this));
            }
            snackbar.show();
            // The menu is refreshed after the flag is written, so the star items show the new
            // state.
            this.val$context.updateMenuItems();
            FeedLoader.notifyFeedChanged(this.val$applicationContext);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (!Utils.isActivityDead(this.val$context)) {
            ErrorHandler.showError(this.val$applicationContext, t);
        }
    }
}
