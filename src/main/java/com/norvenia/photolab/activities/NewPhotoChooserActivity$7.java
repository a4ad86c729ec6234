/*
 * Glide listener for a preview load that switches between the placeholder, the fallback frame and
 * the loaded view. On failure the fallback root is shown next to the loaded view, and the title
 * size is rescaled in dp when the original layout is in use. On success the root is hidden and the
 * Runnable runs. Both callbacks return false, so Glide still delivers the result to its target.
 */
package com.norvenia.photolab.activities;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$7 implements RequestListener {
    final /* synthetic */ NewPhotoChooserActivity this$0;
    final /* synthetic */ View val$loadedView;
    final /* synthetic */ Runnable val$onSucess;
    final /* synthetic */ TextView val$placeholder;
    final /* synthetic */ Resources val$res;
    final /* synthetic */ FrameLayout val$root;
    final /* synthetic */ TextView val$title;

    NewPhotoChooserActivity$7(NewPhotoChooserActivity this$0, TextView textView, Resources resources, FrameLayout frameLayout, TextView textView2, View view, Runnable runnable) {
        this.this$0 = this$0;
        this.val$title = textView;
        this.val$res = resources;
        this.val$root = frameLayout;
        this.val$placeholder = textView2;
        this.val$loadedView = view;
        this.val$onSucess = runnable;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        if (!Utils.isActivityDead(this.this$0)) {
            // computePreviewScale is measured in dp, since unit 1 is TypedValue.COMPLEX_UNIT_DIP.
            if (this.this$0.mWithOriginalLayout) {
                this.val$title.setTextSize(1, this.this$0.computePreviewScale(this.val$res));
            }
            // The placeholder is hidden on both paths.
            this.val$root.setVisibility(View.VISIBLE);
            this.val$placeholder.setVisibility(View.GONE);
            this.val$loadedView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // When the activity is dead the views are left as they were and the Runnable is skipped.
        if (!Utils.isActivityDead(this.this$0)) {
            this.val$root.setVisibility(View.GONE);
            this.val$placeholder.setVisibility(View.GONE);
            this.val$loadedView.setVisibility(View.VISIBLE);
            // The Runnable is called without a null check, so callers must always pass one. It
            // runs only on success, never after a failed load.
            this.val$onSucess.run();
        }
        return false;
    }
}
