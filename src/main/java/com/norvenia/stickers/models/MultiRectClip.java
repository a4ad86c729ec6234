/*
 * Combines several rectangles into one clip by wrapping each in a path-backed RectClip, then
 * passing clip params, hit tests, clipping and drawing on to those children. The rectangles are
 * fixed at construction, whether from a JSON array of rectangle strings, an array or a parcel, and
 * every constructor ends with initRectClips to build the children from them. Clipping merges each
 * child's transformed path into one reused path, so the whole set is clipped in a single call.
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

import java.util.Arrays;

import org.json.JSONArray;

public class MultiRectClip extends Clip {

    public static final Parcelable.Creator<MultiRectClip> CREATOR = new Parcelable.Creator<MultiRectClip>() {
        public MultiRectClip createFromParcel(Parcel p) {
            // Reading is handed to the base class factory; the cast throws if the parcel describes
            // another clip type.
            return (MultiRectClip) Clip.createFromParcel(p);
        }

        public MultiRectClip[] newArray(int size) {
            return new MultiRectClip[size];
        }
    };

    private RectClip[] mRectClips;
    private final RectF[] mRects;
    private RectF boundsRectF;
    private final RectF reusedRectF = new RectF();
    private Path reusedPath = new Path();

    public MultiRectClip(String data) {
        JSONArray jsonRects = null;
        try {
            jsonRects = new JSONArray(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A data string that is not a JSON array leaves jsonRects null and gives a clip with no
        // rectangles.
        mRects = new RectF[jsonRects != null ? jsonRects.length() : 0];
        if (jsonRects != null) {
            try {
                for (int i = 0; i < jsonRects.length(); i++) {
                    mRects[i] = Utils.stringToRect(jsonRects.getString(i));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        initRectClips();
    }

    /**
     * Each rectangle is copied, so later changes to the caller's array do not reach this clip.
     */
    public MultiRectClip(RectF[] rects) {
        mRects = new RectF[rects.length];

        for (int i = 0; i < rects.length; i++) {
            mRects[i] = new RectF(rects[i]);
        }
        initRectClips();
    }

    public MultiRectClip(Parcel p) {
        mRects = p.createTypedArray(RectF.CREATOR);
        initRectClips();
    }

    private void initRectClips() {
        mRectClips = new RectClip[mRects.length];
        for (int i = 0; i < mRects.length; i++) {
            // Passing true makes each child clip and draw through a PathClip even at zero radius,
            // consistent with doClip, which collects the children's paths.
            mRectClips[i] = new RectClip(mRects[i], true);
        }
    }

    public Clip clone() {
        // Builds a fresh clip from the same rectangles; this constructor does not copy the clip
        // params.
        return new MultiRectClip(mRects);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultiRectClip)) return false;

        MultiRectClip that = (MultiRectClip) o;
        return Arrays.equals(this.mRects, that.mRects);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mRects);
    }

    @Override
    public void writeToParcel(Parcel p, int f) {
        super.writeToParcel(p, f);
        p.writeTypedArray(mRects, f);
    }

    public boolean isEditable() {
        return false;
    }

    public String serializeToString() {
        JSONArray jsonRects = new JSONArray();
        for (int i = 0; i < mRects.length; i++) {
            jsonRects.put(Utils.rectToString(mRects[i]));
        }
        return jsonRects.toString();
    }

    public void edit(RectF rectF) {
    }

    @Override
    public void setClipParams(ClipParams p) {
        // Every child gets the same params, so margin and radius apply to each rectangle on its
        // own.
        for (int i = 0; i < mRectClips.length; i++) {
            mRectClips[i].setClipParams(p);
        }
        super.setClipParams(p);
    }

    @Override
    public RectF getBounds() {
        // The union is computed once and cached; the empty starting RectF is replaced by the first
        // non-empty child bounds rather than stretched to include the origin.
        if (boundsRectF == null) {
            boundsRectF = new RectF();
            for (int i = 0; i < mRectClips.length; i++) {
                boundsRectF.union(mRectClips[i].getBounds());
            }
        }
        return boundsRectF;
    }

    /**
     * Tests the raw rectangles without margin and returns true as soon as any one contains the
     * point.
     */
    public boolean contains(float x, float y) {
        for (int i = 0; i < mRectClips.length; i++) {
            if (mRectClips[i].contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    public void doClip(Canvas canvas, Matrix oM, Region.Op op) {
        // Reset drops the previous call's contours; each child's getPath returns that child's
        // shared path, which addPath copies before the next child is asked.
        reusedPath.reset();

        for (int i = 0; i < mRectClips.length; i++) {
            reusedPath.addPath(mRectClips[i].getPath(oM));
        }

        // The combined path is applied to the canvas clip with the given op, so with intersect a
        // point inside any one rectangle stays visible.
        Utils.clipPathWithOp(canvas, reusedPath, op);
    }

    public void drawClip(Canvas canvas, Paint paint, PointF wh, Matrix tM) {
        for (int i = 0; i < mRectClips.length; i++) {
            mRectClips[i].drawClip(canvas, paint, wh, tM);
        }
    }
}
