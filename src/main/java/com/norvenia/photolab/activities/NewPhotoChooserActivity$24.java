/*
 * Deferred task that completes a like or bookmark started from CompositionLoginActivity, and only
 * for composition templates. It rebuilds the menu first. For Like, it clicks the like view if the
 * composition is not yet liked. For Bookmark, it toggles the bookmark when the user neither owns
 * nor has bookmarked the composition and a toolbar menu exists.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;

import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$24 implements Runnable {
    final Intent intent;
    final NewPhotoChooserActivity activity;
    final CompositionLoginActivity.From from;

    NewPhotoChooserActivity$24(NewPhotoChooserActivity activity, CompositionLoginActivity.From from, Intent intent) {
        this.activity = activity;
        this.from = from;
        this.intent = intent;
    }

    @Override
    public void run() {
        if(!Utils.isActivityUnavailable(this.activity) && this.activity.isComposition) {
            // The cast relies on the isComposition check above.
            CompositionModel compositionModel = (CompositionModel)this.activity.template;
            this.activity.setupMenu();
            boolean fab;
            if(this.from == CompositionLoginActivity.From.Like) {
                if(!compositionModel.meLiked && this.activity.likeView != null) {
                    this.activity.likeView.performClick();
                }
            } else if(this.from == CompositionLoginActivity.From.Bookmark && !compositionModel.meOwner && !compositionModel.meBookmarked && this.activity.getToolbarMenu() != null) {
                // from_menu defaults to false when the extra is absent, and the toggle receives
                // its negation as the second argument.
                fab = this.intent.getBooleanExtra("from_menu", false);
                this.activity.toggleBookmark(false, !fab, compositionModel);
            }

        }
    }
}
