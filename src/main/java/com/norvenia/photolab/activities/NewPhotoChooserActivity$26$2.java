/*
 * Confirms a delete from the dialog. Only the positive button logs the delete and sends the delete
 * request for the captured id, and the response is handled by the nested callback.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class NewPhotoChooserActivity$26$2 implements DialogInterface.OnClickListener {
    final /* synthetic */ NewPhotoChooserActivity$26 this$1;
    final /* synthetic */ Context val$applicationContext;
    final /* synthetic */ long val$imageId;

    NewPhotoChooserActivity$26$2(NewPhotoChooserActivity$26 this$1, Context context, long j) {
        this.this$1 = this$1;
        this.val$applicationContext = context;
        this.val$imageId = j;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE. The negative and neutral buttons fall through and
        // do nothing.
        if (which == -1) {
            AnalyticsEvent.logDelete(this.val$applicationContext, this.this$1.this$0.template.getAnalyticId());
            RestClient.getClient(this.val$applicationContext).deleteDoc(this.val$imageId).enqueue(new NewPhotoChooserActivity$26$2$1(this));
        }
    }
}
