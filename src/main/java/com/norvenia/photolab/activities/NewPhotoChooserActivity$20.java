/*
 * Transition listener that shows the photo chooser pager when the transition ends or is cancelled,
 * if the app bar exists and lazyInitRunnable is still set. It removes itself after either event,
 * so it acts once per transition; pause, resume and start are ignored.
 */
package com.norvenia.photolab.activities;

import android.transition.Transition;

class NewPhotoChooserActivity$20 implements Transition.TransitionListener {
   final NewPhotoChooserActivity activity;

   NewPhotoChooserActivity$20(NewPhotoChooserActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onTransitionCancel(Transition transition) {
      // A cancel is treated like an end, so an interrupted transition still shows the pager.
      if(this.activity.appBarLayout != null && this.activity.lazyInitRunnable != null) {
         this.activity.showPhotoChooserPager();
      }

      transition.removeListener(this);
   }

   @Override
   public void onTransitionEnd(Transition transition) {
      if(this.activity.appBarLayout != null && this.activity.lazyInitRunnable != null) {
         this.activity.showPhotoChooserPager();
      }

      transition.removeListener(this);
   }

   @Override
   public void onTransitionPause(Transition transition) {
   }

   @Override
   public void onTransitionResume(Transition transition) {
   }

   @Override
   public void onTransitionStart(Transition transition) {
   }
}
