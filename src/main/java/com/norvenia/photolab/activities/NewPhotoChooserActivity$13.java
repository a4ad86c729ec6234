/*
 * Glide request listener that chooses between the loaded image and a text title for the preview.
 * On success both text views are hidden. On failure the hidden view is hidden, the title is sized
 * from the activity's preview scale and shown, and a pre-draw check clears it if it wraps past two
 * lines. While the activity is unavailable both callbacks return true, telling Glide the event was
 * handled so the target is not updated. Otherwise they return false.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$13 implements RequestListener<Object> {
   final NewPhotoChooserActivity activity;
   final TextView hiddenView;
   final TextView titleView;
   final Resources resources;

   NewPhotoChooserActivity$13(NewPhotoChooserActivity activity, TextView hiddenView, TextView titleView, Resources resources) {
      this.activity = activity;
      this.hiddenView = hiddenView;
      this.titleView = titleView;
      this.resources = resources;
   }

   @Override
   public final boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
      if(Utils.isActivityUnavailable((Activity)this.activity)) {
         return true;
      } else {
         this.hiddenView.setVisibility(View.GONE);
         // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the computed scale is applied as a size in
         // dp.
         this.titleView.setTextSize(1, this.activity.computePreviewScale(this.resources));
         ViewTreeObserver observer = this.titleView.getViewTreeObserver();
         if(observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(new NewPhotoChooserActivity$13$1(this));
         }

         this.titleView.setVisibility(View.VISIBLE);
         return false;
      }
   }

   @Override
   public final boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
      if(Utils.isActivityUnavailable((Activity)this.activity)) {
         return true;
      } else {
         this.hiddenView.setVisibility(View.GONE);
         this.titleView.setVisibility(View.GONE);
         return false;
      }
   }
}
