/*
 * Animation listener that feeds each animated integer into the plus control's image level.
 */
package com.norvenia.stickers.editor;

import android.animation.ValueAnimator;

class Popups$5 implements ValueAnimator.AnimatorUpdateListener {
    final Popups this$0;

    Popups$5(Popups popups) {

        this.this$0 = popups;
    }

    public void onAnimationUpdate(ValueAnimator valueanimator) {
        // Frames are dropped when either the control or the animator is null.
        if(this.this$0.plusControl == null || valueanimator == null) 
            return;
        else
            this.this$0.plusControl.setImageLevel(((Integer)valueanimator.getAnimatedValue()).intValue());
    }
}
