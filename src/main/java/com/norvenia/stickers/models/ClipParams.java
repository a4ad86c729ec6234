/*
 * Holds five clip settings (margin, radius, outer margin, shadow and blur size) and a lock flag
 * for each, starting from the defaults. Values can be loaded from a JSON object, copied from
 * another instance or read from a parcel, and the JSON, copy and constructor paths all end in the
 * ten-argument set. A single shadow value encodes both inner and outer shadow strength, which the
 * in/out getters and setters convert. getProgress and getValue map between 0..1 values and 0..100
 * integer progress.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ClipParams implements Parcelable
{
    /**
     * Uses the same margin default as Clip, so the two stay in step.
     */
    public static final float DEFAULT_MARGIN = Clip.DEFAULT_MARGIN;
    public static final float DEFAULT_RADIUS = 0.00f;
    public static final float DEFAULT_OUTER_MARGIN = 0.0f;
    public static final float DEFAULT_SHADOW = 0.50f;
    public static final float DEFAULT_BLUR_SIZE = 0f;

    private float mMargin = DEFAULT_MARGIN;
    private float mRadius = DEFAULT_RADIUS;
    private float mOuterMargin = DEFAULT_OUTER_MARGIN;
    private float mShadow = DEFAULT_SHADOW;
    private float mBlurSize = DEFAULT_BLUR_SIZE;

    private boolean mMarginLocked = false,
            mRadiusLocked = false,
            mOuterMarginLocked = false,
            mShadowLocked = false,
            mBlurSizeLocked = false;

    public ClipParams()
    {

    }

    /**
     * Takes the ten values in the same order as the ten-argument set and passes them straight
     * through.
     */
    public ClipParams(float mMargin, float mRadius, float mOuterMargin, float mShadow, float mBlurSize,
                      boolean mMarginLocked, boolean mRadiusLocked, boolean mOuterMarginLocked, boolean mShadowLocked, boolean mBlurSizeLocked)
    {
        set(mMargin, mRadius, mOuterMargin, mShadow, mBlurSize, mMarginLocked,
                mRadiusLocked, mOuterMarginLocked, mShadowLocked, mBlurSizeLocked);
    }

    /**
     * The new object shares no state with the argument, since all fields are primitives.
     */
    public ClipParams(ClipParams clipParams)
    {
        set(clipParams);
    }

    /**
     * A null object resets every value to its default and clears all locks; absent keys fall back
     * to the defaults, and absent lock keys fall back to false, which is what optBoolean returns.
     */
    public void set(JSONObject jsonPaletteBundle)
    {
        if(jsonPaletteBundle == null)
        {
            set(DEFAULT_MARGIN, DEFAULT_RADIUS, DEFAULT_OUTER_MARGIN, DEFAULT_SHADOW, DEFAULT_BLUR_SIZE,
                    false, false, false, false, false);
            return;
        }

        // All fields are assigned in one final set call, so if anything here throws, the stack
        // trace is printed and the previous values remain.
        try
        {
            float margin = (float)jsonPaletteBundle.optDouble("margin", DEFAULT_MARGIN);
            float radius = (float)jsonPaletteBundle.optDouble("radius", DEFAULT_RADIUS);
            float outerMargin  = (float)jsonPaletteBundle.optDouble("outer_margin", DEFAULT_OUTER_MARGIN);
            float shadow = (float)jsonPaletteBundle.optDouble("shadow", DEFAULT_SHADOW);
            float blurSize = (float)jsonPaletteBundle.optDouble("blur_size", DEFAULT_BLUR_SIZE);

            set(margin, radius, outerMargin, shadow, blurSize,
                    jsonPaletteBundle.optBoolean("margin_locked"),
                    jsonPaletteBundle.optBoolean("radius_locked"),
                    jsonPaletteBundle.optBoolean("outer_margin_locked"),
                    jsonPaletteBundle.optBoolean("shadow_locked"),
                    jsonPaletteBundle.optBoolean("blur_size_locked"));
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Copies field by field; a null argument throws NullPointerException.
     */
    public void set(ClipParams clipParams)
    {
        set(clipParams.mMargin, clipParams.mRadius, clipParams.mOuterMargin, clipParams.mShadow, clipParams.mBlurSize,
                clipParams.mMarginLocked, clipParams.mRadiusLocked, clipParams.mOuterMarginLocked, clipParams.mShadowLocked, clipParams.mBlurSizeLocked);
    }

    public void set(float mMargin, float mRadius, float mOuterMargin, float mShadow, float mBlurSize,
                    boolean mMarginLocked, boolean mRadiusLocked, boolean mOuterMarginLocked, boolean mShadowLocked, boolean mBlurSizeLocked)
    {
        this.mMargin = mMargin;
        this.mRadius = mRadius;
        this.mOuterMargin = mOuterMargin;
        this.mShadow = mShadow;
        this.mBlurSize = mBlurSize;

        this.mMarginLocked = mMarginLocked;
        this.mRadiusLocked = mRadiusLocked;
        this.mOuterMarginLocked = mOuterMarginLocked;
        this.mShadowLocked = mShadowLocked;
        this.mBlurSizeLocked = mBlurSizeLocked;
    }

    public float getMargin()
    {
        return mMargin;
    }

    public void setMargin(float mMargin)
    {
        this.mMargin = mMargin;
    }

    public float getRadius()
    {
        return mRadius;
    }

    public void setRadius(float mRadius)
    {
        this.mRadius = mRadius;
    }

    public float getOuterMargin()
    {
        return mOuterMargin;
    }

    public void setOuterMargin(float mOuterMargin)
    {
        this.mOuterMargin = mOuterMargin;
    }

    /**
     * Raw combined shadow value; at 0.5 both the inner and outer getters below return 0.
     */
    public float getComplexInOutShadow()
    {
        return this.mShadow;
    }

    public void setComplexInOutShadow(float shadow)
    {
        this.mShadow = shadow;
    }

    // mShadow в диапазоне 0..1: ниже 0.5 — внутренняя тень, выше 0.5 — внешняя
    public float getInShadow()
    {
        // Only the part below 0.5 counts, doubled: mShadow 0.2 gives (0.5 - 0.2) * 2 = 0.6 inner,
        // and getOutShadow then gives 0.
        return Math.max(0f, 0.5f - mShadow) * 2f;
    }

    public float getOutShadow()
    {
        // Mirrors getInShadow for the part above 0.5: mShadow 0.8 gives 0.6.
        return Math.max(0f, this.mShadow - 0.5f) * 2f;
    }

    public void setInShadow(float inOpacity)
    {
        // Inverts getInShadow, clamped to 0..1: inOpacity 0.6 stores 0.2, and anything above 1
        // stores 0. Because one field holds both sides, this also clears any outer shadow.
        this.mShadow = Math.min(1f, Math.max(0f, 0.5f - inOpacity / 2f));
    }

    public void setOutShadow(float outOpacity)
    {
        // Inverts getOutShadow: outOpacity 0.6 stores 0.8. Values above 1 clamp to 1, and setting
        // 0 returns to the neutral 0.5, which clears any inner shadow.
        this.mShadow = Math.min(1f, Math.max(0f, outOpacity / 2f + 0.5f));
    }

    public boolean isMarginLocked()
    {
        return mMarginLocked;
    }

    public boolean isRadiusLocked()
    {
        return mRadiusLocked;
    }

    public boolean isOuterMarginLocked()
    {
        return mOuterMarginLocked;
    }

    public boolean isShadowLocked()
    {
        return mShadowLocked;
    }

    public boolean isBlurSizeLocked()
    {
        return mBlurSizeLocked;
    }

    public float getBlurSize()
    {
        return this.mBlurSize;
    }

    public void setBlurSize(float blurSize)
    {
        this.mBlurSize = blurSize;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ClipParams)) return false;

        ClipParams that = (ClipParams) o;

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches floatToIntBits in hashCode.
        if (Float.compare(that.mMargin, mMargin) != 0) return false;
        if (Float.compare(that.mRadius, mRadius) != 0) return false;
        if (Float.compare(that.mOuterMargin, mOuterMargin) != 0) return false;
        if (Float.compare(that.mShadow, mShadow) != 0) return false;
        if (Float.compare(that.mBlurSize, mBlurSize) != 0) return false;

        if (mMarginLocked != that.mMarginLocked) return false;
        if (mRadiusLocked != that.mRadiusLocked) return false;
        if (mOuterMarginLocked != that.mOuterMarginLocked) return false;
        if (mShadowLocked != that.mShadowLocked) return false;
        return mBlurSizeLocked == that.mBlurSizeLocked;

    }

    @Override
    public int hashCode()
    {
        // Combines with a multiplier of 31 over the same ten fields that equals compares.
        int result = Float.floatToIntBits(mMargin);
        result = 31 * result + Float.floatToIntBits(mRadius);
        result = 31 * result + Float.floatToIntBits(mOuterMargin);
        result = 31 * result + Float.floatToIntBits(mShadow);
        result = 31 * result + Float.floatToIntBits(mBlurSize);
        result = 31 * result + (mMarginLocked ? 1 : 0);
        result = 31 * result + (mRadiusLocked ? 1 : 0);
        result = 31 * result + (mOuterMarginLocked ? 1 : 0);
        result = 31 * result + (mShadowLocked ? 1 : 0);
        result = 31 * result + (mBlurSizeLocked ? 1 : 0);
        return result;
    }

    public static int getProgress(float percent)
    {
        // Truncates, then clamps to 0..100: 0.456 gives 45, 1.5 gives 100, and negatives give 0.
        return Math.max(0, Math.min(100, (int) (percent * 100f)));
    }

    public static float getValue(int progress)
    {
        // Clamps to 0..1: 45 gives 0.45 and 150 gives 1, so a round trip through getProgress drops
        // anything below one hundredth.
        return Math.max(0f, Math.min(1f, progress * 0.01f));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes five floats, then a five-entry boolean array; readFromParcel reads them back in
        // exactly this order.
        dest.writeFloat(mMargin);
        dest.writeFloat(mRadius);
        dest.writeFloat(mOuterMargin);
        dest.writeFloat(mShadow);
        dest.writeFloat(mBlurSize);

        boolean[] data = new boolean[]{mMarginLocked, mRadiusLocked, mOuterMarginLocked, mShadowLocked, mBlurSizeLocked};
        dest.writeBooleanArray(data);
    }

    public void readFromParcel(Parcel source)
    {
        mMargin = source.readFloat();
        mRadius = source.readFloat();
        mOuterMargin = source.readFloat();
        mShadow = source.readFloat();
        mBlurSize = source.readFloat();

        // The array indexes follow the order built in writeToParcel; a shorter array throws.
        boolean[] data = source.createBooleanArray();
        mMarginLocked = data[0];
        mRadiusLocked = data[1];
        mOuterMarginLocked = data[2];
        mShadowLocked = data[3];
        mBlurSizeLocked = data[4];
    }

    public static final Creator<ClipParams> CREATOR = new Creator<ClipParams>()
    {
        @Override
        public ClipParams createFromParcel(Parcel source)
        {
            // Starts from the defaults, then every field is overwritten from the parcel.
            ClipParams clipParams = new ClipParams();
            clipParams.readFromParcel(source);
            return clipParams;
        }

        @Override
        public ClipParams[] newArray(int size)
        {
            return new ClipParams[size];
        }
    };

}
