/*
 * Dims the screen and opens circular holes over up to two targets, a share control and a
 * watermark, with a tip view above each. updateTarget turns a view into a
 * ShareTutorialLayout.Entry holding a center and radius in overlay coordinates. onDraw uses
 * whatever Entry is stored in shareTarget and watermarkTarget: it repositions the tips and builds
 * an even-odd path from a full-screen rectangle plus one circle per target. show opens the overlay
 * as a full-window popup and records its first-run flag.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.aiportraits.R;

public class ShareTutorialLayout extends FrameLayout {
    private Path path = new Path();
    private Paint paint = new Paint();
    /**
     * These scratch buffers for screen positions and bounds are reused on every updateTarget call.
     */
    private int[] windowLocation = new int[2];
    private int[] viewLocation = new int[2];
    private RectF rect = new RectF();

    public View shareTip;
    public View watermarkTip;

    /**
     * Null hides the matching circle; onDraw reads these fields on every draw, so a newly assigned
     * Entry appears after the next redraw.
     */
    public Entry shareTarget;
    public Entry watermarkTarget;

    public ShareTutorialLayout(Context context) {
        super(context);

        inflate(getContext(), R.layout.share_tutorial, this);
        setId(R.id.tutorial_root);

        shareTip = findViewById(R.id.mix_share_tip);
        watermarkTip = findViewById(R.id.mix_watermark_tip);

        setWillNotDraw(false);
        paint.setColor(Color.BLACK & 0x66ffffff);
    }

    public static boolean shouldShow(Context context){
        return DisposablePrefs.getFlag(context, "share_tutorial");
    }

    public static PopupWindow show(ShareTutorialLayout layout, View parent){
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAnimationStyle(R.style.help_right_animation);

        window.showAtLocation(parent, Gravity.TOP, 0, 0);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null) window.dismiss();
            }
        });

        DisposablePrefs.setFlag(layout.getContext(), "share_tutorial");
        return window;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (shareTarget != null) {
            // Moves the tip up by its own height from the circle's top; with the tip laid out at y
            // 0, its bottom edge meets the circle.
            shareTip.setTranslationY(shareTarget.center.y - shareTarget.radius - shareTip.getHeight());
        }

        if (watermarkTarget != null) {
            watermarkTip.setTranslationY(watermarkTarget.center.y - watermarkTarget.radius - watermarkTip.getHeight());
            // This is a negative shift; for a tip laid out against the right edge, it lines the
            // tip's right edge up with the circle's right edge.
            watermarkTip.setTranslationX(watermarkTarget.center.x + watermarkTarget.radius - getWidth());
        }

        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        if (shareTarget != null)
            path.addCircle(shareTarget.center.x, shareTarget.center.y, shareTarget.radius, Path.Direction.CW);

        if (watermarkTarget != null){
            // enlarge so the circle also covers the corners of the target's bounds
            float radius = watermarkTarget.radius * (float) Math.sqrt(2);
            // E.g. a 100x100 target has a radius of 50, which is enlarged to about 70.7, half its
            // diagonal.
            path.addCircle(watermarkTarget.center.x, watermarkTarget.center.y, radius, Path.Direction.CW);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Returns null and hides tipView when target is null, and otherwise reuses entry or creates a
     * new one; tipView must be non-null either way. rect, if given, is a region in target's own
     * coordinates.
     */
    public Entry updateTarget(View target, View tipView, RectF rect, Entry entry) {
        boolean show = target != null;
        if (!show) {
            entry = null;
        } else if(entry == null) {
            entry = new Entry();
        }
        tipView.setVisibility(show ? VISIBLE : GONE);

        final int x, y;
        final float radius;
        if (show) {
            // Both positions are on-screen, so their difference gives overlay-local coordinates;
            // the views must be attached and laid out to give real values.
            this.getLocationOnScreen(windowLocation);
            if(rect != null) {
                target.getLocationOnScreen(viewLocation);
                this.rect.set(rect);
                this.rect.offset(viewLocation[0] - windowLocation[0], viewLocation[1] - windowLocation[1]);
            } else {
                target.getLocationOnScreen(viewLocation);
                x = viewLocation[0] - windowLocation[0];
                y = viewLocation[1] - windowLocation[1];
                this.rect.set(x, y, x + target.getWidth(), y + target.getHeight());
            }

            // The radius is half the longer side; e.g. a 120x80 target at overlay position
            // 900,1700 gets center 960,1740 and radius 60.
            radius = Math.max(this.rect.width(), this.rect.height()) / 2;

            entry.center.set(this.rect.centerX(), this.rect.centerY());
            entry.radius = radius;
        }

        return entry;
    }

    public static class Entry {
        public float radius;
        public final PointF center = new PointF();
        /**
         * The constructor is private, so only ShareTutorialLayout, through updateTarget, creates
         * instances.
         */
        private Entry(){ }
    }
}
