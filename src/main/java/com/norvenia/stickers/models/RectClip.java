/*
 * Clips to one rectangle shrunk by a margin, either with a plain canvas rect clip or through a
 * lazily built PathClip when corners are rounded or path use is forced. marginRect derives the
 * shrunk rect, getRoundedClip turns it into an SVG path scaled by 250, and setClipParams and edit
 * drop that PathClip so it is rebuilt with the new geometry.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.Utils;

import java.util.Locale;

public class RectClip extends Clip {

    public static final Parcelable.Creator<RectClip> CREATOR = new Parcelable.Creator<RectClip>() {
        public RectClip createFromParcel(Parcel p) {
            return (RectClip) Clip.createFromParcel(p);
        }

        public RectClip[] newArray(int size) {
            return new RectClip[size];
        }
    };

    private static final String RECT_TO_SVG_PATH = "M%f,%fh%fv%fH%fV%fz";
    private final RectF reusedRectF = new RectF();
    private ClipParams roundedClipParams = new ClipParams();
    private final RectF mRectF;
    private final boolean mForceUsePath;
    private PathClip roundedClip;

    public RectClip(String data) {
        mRectF = Utils.stringToRect(data);
        mForceUsePath = false;
    }

    public RectClip(RectF rectF) {
        this(rectF, false);
    }

    public RectClip(RectF rectF, boolean forceUsePath) {
        mRectF = new RectF(rectF);
        mForceUsePath = forceUsePath;
    }

    /**
     * Reads the rect and then the flag, in the order writeToParcel writes them after the base
     * class data.
     */
    public RectClip(Parcel p) {
        mRectF = RectF.CREATOR.createFromParcel(p);
        mForceUsePath = p.readInt() != 0;
    }

    public Clip clone() {
        return new RectClip(mRectF, mForceUsePath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RectClip)) return false;

        RectClip that = (RectClip) o;
        // Only the rectangle is compared; the force flag is ignored.
        return mRectF != null ? mRectF.equals(that.mRectF) : that.mRectF == null;
    }

    @Override
    public void writeToParcel(Parcel p, int f) {
        super.writeToParcel(p, f);
        mRectF.writeToParcel(p, f);
        p.writeInt(mForceUsePath ? 1 : 0);
    }

    public boolean isEditable() {
        return true;
    }

    public String serializeToString() {
        return Utils.rectToString(mRectF);
    }

    public void edit(RectF rectF) {
        mRectF.set(rectF);
        roundedClip = null; // need recreate the path
    }

    @Override
    public void setClipParams(ClipParams p) {
        // Must run before super, because it compares against the old params. The path is rebuilt
        // when it exists and the margin or radius changed, since getPath always uses it.
        if (roundedClip != null && (mClipParams.getMargin() != p.getMargin() || mClipParams.getRadius() != p.getRadius())) {
            roundedClip = null; // need recreate the path
        }
        super.setClipParams(p);
    }

    @Override
    public RectF getBounds() {
        return mRectF;
    }

    public boolean contains(float x, float y) {
        return mRectF.contains(x, y);
    }

    public void doClip(Canvas canvas, Matrix oM, Region.Op op) {
        // Rounded corners need a path, so a nonzero radius or a forced path goes through the
        // PathClip; otherwise the margin rect is mapped by oM, which gives its bounding box under
        // rotation, and clipped directly.
        if (mForceUsePath || mClipParams.getRadius() != 0.0f) {
            getRoundedClip().doClip(canvas, oM, op);
        } else {
            marginRect(reusedRectF);
            oM.mapRect(reusedRectF);
            canvas.clipRect(reusedRectF, op);
        }
    }

    /**
     * Always uses the PathClip, whatever the radius or flag, so MultiRectClip can merge several
     * rects into one path.
     */
    Path getPath(Matrix oM) {
        return getRoundedClip().getPath(oM);
    }

    private void marginRect(RectF rect) {
        marginRect(mRectF, mClipParams, rect);
    }

    /**
     * With margin param 5 the margin is 0.19: src (0,0,1,1) insets to (0.19,0.19,0.81,0.81), then
     * is clamped to (0.38,0.38,0.62,0.62). If the inset rect lies outside the clamp box, intersect
     * leaves it unchanged.
     */
    public static void marginRect(RectF src, ClipParams params, RectF rect) {
        final float margin = params.getMargin() * 0.038f;
        rect.set(src);
        rect.inset(margin, margin);
        final float safeMargin = margin * 2.0f;
        rect.intersect(safeMargin, safeMargin, 1.0f - safeMargin, 1.0f - safeMargin);
    }

    public void drawClip(Canvas canvas, Paint paint, PointF wh, Matrix tM) {
        if (mForceUsePath || mClipParams.getRadius() != 0.0f) {
            getRoundedClip().drawClip(canvas, paint, wh, tM);
        } else {
            marginRect(reusedRectF);
            tM.mapRect(reusedRectF);
            canvas.drawRect(reusedRectF, paint);
        }
    }

    private PathClip getRoundedClip() {
        if (roundedClip == null) {
            marginRect(reusedRectF);
            // Locale.US keeps a dot as decimal separator for the parser; rect (0.1,0.2,0.5,0.6)
            // becomes M25,50h100v100H25V50z, written with six decimal places.
            final String data = String.format(Locale.US, RECT_TO_SVG_PATH, 250f * reusedRectF.left, 250f * reusedRectF.top, 250f * reusedRectF.width(), 250f * reusedRectF.height(), 250f * reusedRectF.left, 250f * reusedRectF.top);
            roundedClip = new PathClip(data, null);
        }

        // The margin is already built into the path, so the copy sets it to 0 to avoid shrinking
        // twice while the radius still passes through; working on a copy leaves mClipParams
        // unchanged.
        roundedClipParams.set(mClipParams);
        roundedClipParams.setMargin(0.0f);

        roundedClip.setClipParams(roundedClipParams);
        return roundedClip;
    }
}
