/*
 * Finishes the delete flow after the server answers. When the activity is still alive and the
 * response passes ErrorHandler, feeds are told to reload and the chooser closes, because the item
 * it showed no longer exists. A failure only shows an error.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NewPhotoChooserActivity$26$2$1 implements Callback<Void> {
    final /* synthetic */ NewPhotoChooserActivity$26$2 this$2;

    NewPhotoChooserActivity$26$2$1(NewPhotoChooserActivity$26$2 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> resp) {
        // The feed is notified before finish, so lists behind this screen drop the deleted item.
        if (!Utils.isActivityDead(this.this$2.this$1.this$0) && ErrorHandler.handleResponseError(this.this$2.val$applicationContext, resp)) {
            FeedLoader.notifyFeedChanged(this.this$2.val$applicationContext);
            // The activity is reached through two outer levels: the dialog listener, then the menu
            // listener.
            this.this$2.this$1.this$0.finish();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (!Utils.isActivityDead(this.this$2.this$1.this$0)) {
            ErrorHandler.showError(this.this$2.val$applicationContext, t);
        }
    }
}
