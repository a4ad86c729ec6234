/*
 * Handles the repost, comment and like buttons, but only while the activity is alive and the
 * template is a CompositionModel. Repost and comment each open their screen for the composition.
 * Like sends a like or unlike request depending on the model's meLiked flag when a user token
 * exists, and otherwise starts the login screen for a result.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class NewPhotoChooserActivity$28 implements View.OnClickListener {
    final /* synthetic */ NewPhotoChooserActivity this$0;

    NewPhotoChooserActivity$28(NewPhotoChooserActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isActivityDead(this.this$0) && (this.this$0.template instanceof CompositionModel)) {
            Activity thisActivity;
            Intent intent;
            // This branch has no return. Execution falls through to the checks below, but those
            // ids do not match.
            if (view.getId() == R.id.btn_repost) {
                thisActivity = this.this$0;
                intent = CompositionRepostsActivity.createIntent(thisActivity, (CompositionModel) this.this$0.template);
                this.this$0.startActivity(intent);
            }
            if (view.getId() == R.id.btn_comment) {
                AnalyticsEvent.logComment(this.this$0, this.this$0.template.getAnalyticId());
                thisActivity = this.this$0;
                intent = CompositionCommentsActivity.createIntent(thisActivity, (CompositionModel) this.this$0.template);
                this.this$0.startActivity(intent);
                return;
            }
            if (view.getId() == R.id.btn_like) {
                long imageId = this.this$0.template.id;
                CompositionModel model = (CompositionModel) this.this$0.template;
                Activity context = this.this$0;
                // Without a token nothing is logged and no request is sent. The login screen is
                // started instead.
                if (UserToken.hasToken(this.this$0.getApplicationContext())) {
                    // The request direction comes from the local flag. Example: meLiked true sends
                    // unlike and logs an unlike.
                    boolean isLike = model.meLiked;
                    if (isLike) {
                        AnalyticsEvent.logUnlike(context, this.this$0.template.getAnalyticId());
                    } else {
                        AnalyticsEvent.logLike(context, this.this$0.template.getAnalyticId(), model.source, model.tag, model.noAdPosition);
                    }
                    (isLike ? RestClient.getClient(context).unlike(imageId) : RestClient.getClient(context).like(imageId)).enqueue(new NewPhotoChooserActivity$28$1(this, context, imageId, model));
                    return;
                }
                // 51735 is the request code that comes back in the activity's onActivityResult.
                this.this$0.startActivityForResult(CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Like, imageId, false), 51735);
            }
        }
    }
}
