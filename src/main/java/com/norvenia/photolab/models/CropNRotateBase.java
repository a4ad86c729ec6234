/*
 * Holds one image's rotation, flip, crop rectangle and aspect, plus working values such as scale
 * and the last manual point. equals compares crops within a small tolerance, and hashCode leaves
 * out the crop coordinates so that nearly equal crops still hash alike. Only rotation, flip, crop
 * and aspect go through a parcel, written and read in that order.
 */
package com.norvenia.photolab.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CropNRotateBase implements Parcelable {

    public static final int FLIP_NONE = 0;
    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    public int rotateDegrees = 0;
    public int flip = 0; // 0 - none, 1 - vertical, 2 - horizontal
    public RectF cropRect = null;
    public float aspect = 1f;
    public float scale;
    public PointF pointF = null;

    public float minimumScale;
    public PointF lastManualPoint;
    public float lastManualScale;

    public CropNRotateBase() {
        // Only this constructor sets scale to -1; an instance read from a parcel keeps the default
        // of 0.
        scale = -1f;
    }

    protected CropNRotateBase(Parcel in, ClassLoader classLoader) {
        rotateDegrees = in.readInt();
        flip = in.readInt();
        cropRect = in.readParcelable(classLoader);
        aspect = in.readFloat();
    }

    public boolean hasCrop() {
        return cropRect != null;
    }

    public boolean isEmpty() {
        // A crop running exactly from 0 to 1 on both axes counts the same as no crop, so a
        // full-frame crop with no rotation or flip is empty.
        return flip == FLIP_NONE && rotateDegrees == 0 &&
                (cropRect == null || (cropRect.left == 0f && cropRect.top == 0f && cropRect.right == 1f && cropRect.bottom == 1f));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CropNRotateBase)) return false;

        CropNRotateBase that = (CropNRotateBase) o;

        if (rotateDegrees != that.rotateDegrees) return false;
        if (flip != that.flip) return false;
        if (Float.compare(that.aspect, aspect) != 0) return false;
        return noSignificantDifference(cropRect, that.cropRect);

    }

    private static boolean noSignificantDifference(RectF a, RectF b) {
        if (a == b)
            return true;

        return b != null && a != null && noSignificantDifference(a.left, b.left)
                && noSignificantDifference(a.top, b.top)
                && noSignificantDifference(a.right, b.right)
                && noSignificantDifference(a.bottom, b.bottom);
    }

    private static boolean noSignificantDifference(float a, float b) {
        // Each edge may differ by less than 0.005: a left edge of 0.100 matches 0.104 but not
        // 0.106.
        return Math.abs(a - b) < 0.005f;
    }

    @Override
    public int hashCode() {
        int result = rotateDegrees;
        result = 31 * result + flip;
        // Only whether a crop exists is hashed, because equals compares crops with a tolerance and
        // hashing exact coordinates would give different hashes to objects that are equal.
        result = 31 * result + (cropRect != null ? 1 : 0);
        result = 31 * result + (aspect != +0.0f ? Float.floatToIntBits(aspect) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rotateDegrees);
        dest.writeInt(flip);
        dest.writeParcelable(cropRect, flags);
        dest.writeFloat(aspect);
    }

    public static final ClassLoaderCreator<CropNRotateBase> CREATOR = new CropNRotateBaseCreator();
}
