/*
 * Defines the abstract clip shape that subclasses fill in: clipping a canvas through a matrix, hit
 * testing, drawing, bounds, string form and copying. Each clip owns one ClipParams, and
 * setClipParams overwrites it in place. Parcelling writes a type tag here, and createFromParcel
 * reads it first to pick RectClip, PathClip or MultiRectClip.
 */
package com.norvenia.stickers.models;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

public abstract class Clip implements Parcelable
{
    /**
     * Two density-independent pixels converted to screen pixels from the system display metrics,
     * e.g. 6 at density 3.0; the field is not final, so it can be reassigned.
     */
    public static float DEFAULT_DRAW_STROKE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, Resources.getSystem().getDisplayMetrics());

    public static final float DEFAULT_MARGIN = 0.2f;

    protected ClipParams mClipParams = new ClipParams();

    public void setClipParams(ClipParams clipParams)
    {
        // Copies the values, so the object returned by getClipParams stays the same instance.
        mClipParams.set(clipParams);
    }

    public ClipParams getClipParams()
    {
        return mClipParams;
    }

    public void doClip(Canvas canvas, Matrix matrix)
    {
        doClip(canvas, matrix, Region.Op.INTERSECT);
    }

    protected abstract void doClip(Canvas canvas, Matrix matrix, Region.Op operation);

    public abstract boolean contains(float x, float y);

    public abstract boolean isEditable();

    public abstract void edit(RectF frame);

    public abstract void drawClip(Canvas canvas, Paint paint, PointF center, Matrix matrix);

    public abstract String serializeToString();

    public abstract RectF getBounds();

    @Override
    public abstract Clip clone();

    public boolean contains(float x, float y, float padding)
    {
        RectF bounds = getBounds();
        // Shifts the point toward the bounds centre by padding on each axis, with signum giving
        // -1, 0 or 1: centre (50,50), point (10,80) and padding 5 test (15,75).
        float dx = Math.signum(bounds.centerX() - x) * padding;
        float dy = Math.signum(bounds.centerY() - y) * padding;
        return contains(x + dx, y + dy);
    }

    /**
     * Always builds a RectClip, whatever the string holds.
     */
    public static Clip parse(String data)
    {
        return new RectClip(data);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        int clipType = (this instanceof RectClip) ? 0 : (this instanceof PathClip) ? 1 : 2;
        dest.writeInt(clipType);
    }

    public static final Creator<Clip> CREATOR = new Creator<Clip>()
    {
        @Override
        public Clip createFromParcel(Parcel source)
        {
            return Clip.createFromParcel(source);
        }

        @Override
        public Clip[] newArray(int size)
        {
            return new Clip[size];
        }
    };

    protected static Clip createFromParcel(Parcel source)
    {
        int clipType = source.readInt();
        return (clipType == 0) ? new RectClip(source) :
                (clipType == 1) ? new PathClip(source) : new MultiRectClip(source);
    }
}
