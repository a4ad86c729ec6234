/*
 * Records whether a Glide load failed in an AtomicBoolean that the caller shares and reads.
 * Failure sets it to true and success sets it back to false, so the latest callback decides the
 * value. Returning false leaves Glide's normal delivery to the target unchanged.
 */
package com.norvenia.photolab.activities;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.atomic.AtomicBoolean;

class NewPhotoChooserActivity$9 implements RequestListener {
    final /* synthetic */ NewPhotoChooserActivity this$0;
    final /* synthetic */ AtomicBoolean val$hasError;

    NewPhotoChooserActivity$9(NewPhotoChooserActivity this$0, AtomicBoolean atomicBoolean) {
        this.this$0 = this$0;
        this.val$hasError = atomicBoolean;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        this.val$hasError.set(true);
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        this.val$hasError.set(false);
        return false;
    }
}
