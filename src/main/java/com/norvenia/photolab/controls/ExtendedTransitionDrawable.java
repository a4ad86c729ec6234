/*
 * A two-layer TransitionDrawable that defers reverseTransition until a running forward transition
 * has ended. startTransition records when the transition started and how long it runs.
 * reverseTransition then either reverses at once or re-posts itself on the main looper through
 * ReverseTransitionRunnable, and resetTransition clears the record.
 */
package com.norvenia.photolab.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ExtendedTransitionDrawable extends TransitionDrawable {

    private final Handler handler;
    public final int transitionDurationMillis;
    /**
     * uptimeMillis of the last startTransition; 0 means no transition is pending, which makes
     * reverseTransition a no-op.
     */
    private long transitionStartTime;
    private int transitionDuration;
    private final Runnable reverseRunnable;

    public ExtendedTransitionDrawable(Drawable front, Drawable back, int transitionDurationMillis) {
        super(new Drawable[]{front, back});
        this.transitionDurationMillis = transitionDurationMillis;
        // A main-looper handler, so the delayed reverse runs on the UI thread whichever thread
        // made the call.
        handler = new Handler(Looper.getMainLooper());
        reverseRunnable = new ReverseTransitionRunnable(this, transitionDurationMillis);
    }

    @Override
    public void startTransition(int durationMillis) {
        transitionStartTime = SystemClock.uptimeMillis();
        transitionDuration = durationMillis;
        super.startTransition(durationMillis);
    }

    @Override
    public void reverseTransition(int duration) {

        if (transitionStartTime <= 0) {
            // no transition started
            return;
        }

        final long elapsed = SystemClock.uptimeMillis() - transitionStartTime;

        // After reversing, the start time is cleared, so further reverse calls are ignored until
        // startTransition runs again. Example: with a duration of 300 ms and a call at 100 ms, the
        // else branch posts with a delay of 300 - 100 + 1 = 201 ms.
        if(elapsed > transitionDuration){
            transitionStartTime = 0;
            transitionDuration = duration;
            super.reverseTransition(duration);
        } else {
            // reverse once the running transition has finished
            long delay = transitionDuration - elapsed + 1;
            // The extra 1 ms makes elapsed exceed the duration when the runnable re-enters this
            // method with the same argument. The preallocated runnable is reused when that
            // argument equals transitionDurationMillis.
            final Runnable runnable = duration == transitionDurationMillis ? reverseRunnable : new ReverseTransitionRunnable(this, duration);
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    public void resetTransition() {
        transitionStartTime = 0;
        transitionDuration = 0;
        super.resetTransition();
    }

    /**
     * When the handler fires, calls reverseTransition on the given drawable with the fixed
     * duration.
     */
    public static class ReverseTransitionRunnable implements Runnable {

        private final int durationMillis;

        final ExtendedTransitionDrawable drawable;

        public ReverseTransitionRunnable(ExtendedTransitionDrawable drawable, int durationMillis) {
            this.drawable = drawable;
            this.durationMillis = durationMillis;
        }

        @Override
        public void run() {
            drawable.reverseTransition(durationMillis);
        }

    }

}
