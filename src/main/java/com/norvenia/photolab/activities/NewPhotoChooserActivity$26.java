/*
 * Handles the toolbar menu of the photo chooser. Each tap is dropped when the activity is dead.
 * Otherwise beforeMenuItemClick runs, and a custom listener set on the activity gets the first
 * chance to consume the item. The built-in items then branch on the item id. Most of them need the
 * template to be a CompositionModel, while the combos-with-effect item runs only when it is not
 * one. Work that goes to the server, such as reports and deletes, is handed to nested callbacks.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.DeleteDialogFragment;
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class NewPhotoChooserActivity$26 implements Toolbar.OnMenuItemClickListener {
    final /* synthetic */ NewPhotoChooserActivity this$0;

    NewPhotoChooserActivity$26(NewPhotoChooserActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    @TargetApi(17)
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false here tells the toolbar the tap was not consumed.
        if (Utils.isActivityDead(this.this$0)) {
            return false;
        }
        // beforeMenuItemClick runs before any branch, including taps that the custom listener
        // consumes.
        this.this$0.beforeMenuItemClick();
        // model stays null for templates that are not compositions. This turns off share, info,
        // link and star, and turns on combos_with_effect.
        CompositionModel model = this.this$0.template instanceof CompositionModel ? (CompositionModel) this.this$0.template : null;
        // A custom listener that returns true stops the built-in handling completely.
        if (this.this$0.menuItemClickListener != null && this.this$0.menuItemClickListener.onMenuItemClick(item)) {
            return true;
        }
        Context applicationContext;
        if (item.getItemId() == R.id.share && model != null) {
            ShareBottomSheetDialogFragment.showForLink(this.this$0.getSupportFragmentManager(), model.docShareUrl);
        } else if (item.getItemId() == R.id.info && model != null && !this.this$0.wasResumedRecently()) {
            Activity thisActivity = this.this$0;
            Intent intent = CompositionInfoActivity.createIntent(thisActivity, model);
            // The launch time is stored in resumeTime and the video is stopped before the new
            // activity starts.
            this.this$0.resumeTime = SystemClock.elapsedRealtime();
            this.this$0.stopVideo();
            AnalyticsEvent.logEvent(this.this$0, "combo_about", "photo_chooser_more", Long.toString(this.this$0.template.id));
            // Lollipop and above but below Marshmallow, that is API 21 to 22, gets a plain start.
            // Older and newer versions get the shared-element transition from the large preview
            // frame.
            if (Utils.isLollipopPlus() && !Utils.isMarshmallowPlus()) {
                this.this$0.startActivity(intent);
            } else {
                ActivityCompat.startActivity(thisActivity, intent, Utils.makeSceneTransitionOptions(thisActivity, this.this$0.findViewById(R.id.preview_large_frame)).toBundle());
            }
        } else if (item.getItemId() == R.id.abuse) {
            long id = this.this$0.template.id;
            applicationContext = this.this$0.getApplicationContext();
            AnalyticsEvent.logAbuse(applicationContext, this.this$0.template.getAnalyticId());
            AnalyticsEvent.logEvent(this.this$0, "abuse_combo", "photo_chooser_more", Long.toString(id));
            // The report is sent with a fixed reason text. The application context lets the toast
            // appear even if this activity finishes first.
            RestClient.getClient(applicationContext).abuseDoc(id, "I just don't like it").enqueue(new NewPhotoChooserActivity$26$1(this, applicationContext));
        } else if (item.getItemId() == R.id.delete) {
            long imageId = this.this$0.template.id;
            applicationContext = this.this$0.getApplicationContext();
            // Nothing is deleted here. The captured id and context go to the dialog listener,
            // which deletes only when the user confirms.
            DeleteDialogFragment.show(this.this$0, DeleteDialogFragment.Type.COMBO, new NewPhotoChooserActivity$26$2(this, applicationContext, imageId));
        } else if (item.getItemId() == R.id.sound_control && this.this$0.player != null) {
            // The value returned by toggleSound is taken as the new sound state. It picks
            // the icon and the logged value.
            boolean isSoundOn = NewPhotoChooserActivity.toggleSound();
            NewPhotoChooserActivity.applySoundVolume(this.this$0.player);
            item.setIcon(isSoundOn ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
            AnalyticsEvent.logSoundToggle(this.this$0, this.this$0.template.getAnalyticId(), isSoundOn, "toolbar");
        } else if (item.getItemId() == R.id.more_share && model != null) {
            String shareUrl = model.docShareUrl;
            Utils.shareText(this.this$0, shareUrl);
            AnalyticsEvent.logEvent(this.this$0, "share_combo", "photo_chooser_more", Long.toString(this.this$0.template.id));
        } else if (item.getItemId() == R.id.more_copy_link && model != null) {
            String shareUrl2 = model.docShareUrl;
            Utils.copyLinkToClipboard(this.this$0, shareUrl2);
            AnalyticsEvent.logEvent(this.this$0, "copy_url", "photo_chooser_more", shareUrl2);
        } else if ((item.getItemId() == R.id.star || item.getItemId() == R.id.more_star) && model != null) {
            NewPhotoChooserActivity newPhotoChooserActivity = this.this$0;
            // z is true for the toolbar star and false for the overflow star, so toggleBookmark
            // can tell which item was tapped.
            boolean z = true;
            if (!(item.getItemId() == R.id.star)) {
                z = false;
            }
            // This is the only built-in branch whose result is returned. All the others fall
            // through to false.
            return newPhotoChooserActivity.toggleBookmark(true, z, model);
        } else if (item.getItemId() == R.id.combos_with_effect && model == null) {
            Intent intent = CompositionEffectActivity.createIntent(this.this$0, this.this$0.template);
            this.this$0.startActivity(intent);
        }
        // Every handled built-in item except the star still returns false.
        return false;
    }
}
