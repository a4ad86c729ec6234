package com.norvenia.stickers.controls;

import android.content.Context;
import android.widget.Scroller;

/**
 * Steps a Scroller fling, translating the view and passing itself to access$2600 after each step.
 */
class StickersImageView$Fling implements Runnable {
    final StickersImageView view;
    private int lastX;
    private int lastY;
    private Scroller scroller;

    public StickersImageView$Fling(StickersImageView view, Context context, int startX, int startY, int maxX, int maxY, int velocityX, int velocityY) {
        this.view = view;
        this.lastX = 0;
        this.lastY = 0;
        this.scroller = new Scroller(context);
        // Scroller positions are clamped to 0..maxX and 0..maxY.
        this.scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY);
        this.lastX = startX;
        this.lastY = startY;
    }

    public final void cancel() {
        // scroller is null once run has seen it finish.
        if(this.scroller != null) {
            this.scroller.forceFinished(true);
        }
    }

    @Override
    public void run() {
        // Dropping a finished scroller stops further steps and turns cancel into a no-op.
        if(this.scroller.isFinished()) {
            this.scroller = null;
        }
        else if(this.scroller.computeScrollOffset()) {
            float prevX = ((float)this.lastX);
            float prevY = ((float)this.lastY);
            this.lastX = this.scroller.getCurrX();
            this.lastY = this.scroller.getCurrY();
            float[] pts = new float[]{prevX, prevY, ((float)this.lastX), ((float)this.lastY)};
            // Both positions go through the same matrix before subtracting, and dx is previous
            // minus current; for example, 100 to 90 gives +10.
            StickersImageView.access$4800(this.view).mapPoints(pts);
            float dx = pts[0] - pts[2];
            float dy = pts[1] - pts[3];
            this.view.translateBy(dx, dy);
            this.view.invalidate();
            StickersImageView.access$2600(this.view, this);
        }
    }
}
