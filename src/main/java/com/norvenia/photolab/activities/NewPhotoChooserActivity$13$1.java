/*
 * Pre-draw listener that blanks the title once it wraps to more than two lines, then unregisters
 * itself. textCleared keeps it from clearing again if removal did not happen. Returning true lets
 * every frame draw.
 */
package com.norvenia.photolab.activities;

import android.view.ViewTreeObserver;

class NewPhotoChooserActivity$13$1 implements ViewTreeObserver.OnPreDrawListener {
   private boolean textCleared = false;
   final NewPhotoChooserActivity$13 listener;


   NewPhotoChooserActivity$13$1(NewPhotoChooserActivity$13 listener) {
      this.listener = listener;
   }

   @Override
   public boolean onPreDraw() {
      if(this.listener.titleView.getLineCount() > 2 && !this.textCleared) {
         this.listener.titleView.setText("");
         this.textCleared = true;

         try {
            ViewTreeObserver observer = this.listener.titleView.getViewTreeObserver();
            // The observer is checked for null and liveness before removal; any error thrown
            // during removal is only printed.
            if(observer != null && observer.isAlive()) {
               observer.removeOnPreDrawListener(this);
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      return true;
   }
}
