/*
 * Tracks the editor state as one Mode value plus a bit mask of independent flags, and carries both
 * through a Parcel as two ints. The flag getters and setters share the private get and set
 * helpers, and equals, hashCode and clone all cover both fields.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EditorMode implements Parcelable
{
    /**
     * Flags are powers of two, so they combine with OR: crop plus opacity is 1 | 8 = 9.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_CROP = 1;
    public static final int FLAG_PERSPECTIVE = 2;
    public static final int FLAG_FRAME_SWITCHER = 4;
    public static final int FLAG_OPACITY = 8;

    private EditorMode.Mode mMode;
    private int mFlags;

    public EditorMode()
    {
        mMode = Mode.NONE;
    }

    EditorMode(Parcel in)
    {
        // The first int is an ordinal index into Mode.values(), so reordering Mode changes what
        // parcelled values mean; an out-of-range index throws.
        mMode = Mode.values()[in.readInt()];
        mFlags = in.readInt();
    }

    public EditorMode.Mode getMode()
    {
        return mMode;
    }

    public void setMode(EditorMode.Mode mode)
    {
        this.mMode = mode;
    }

    /**
     * Compares the whole mask, not one bit: with mask 9, flagsEquals(1) is false.
     */
    public boolean flagsEquals(int flags)
    {
        return mFlags == flags;
    }

    public void setFlags(int flags)
    {
        mFlags = flags;
    }

    public boolean isInCropMode()
    {
        return get(FLAG_CROP);
    }

    public void setInCropMode(boolean enable)
    {
        set(FLAG_CROP, enable);
    }

    public boolean isInPerspectiveMode()
    {
        return get(FLAG_PERSPECTIVE);
    }

    public void setInPerspectiveMode(boolean enable)
    {
        set(FLAG_PERSPECTIVE, enable);
    }

    public boolean isInOpacityMode()
    {
        return get(FLAG_OPACITY);
    }

    public void setInOpacityMode(boolean enable)
    {
        set(FLAG_OPACITY, enable);
    }

    public boolean isInFrameSwitcherMode()
    {
        return get(FLAG_FRAME_SWITCHER);
    }

    public void setInFrameSwitcherMode(boolean enable)
    {
        set(FLAG_FRAME_SWITCHER, enable);
    }

    private void set(int flag, boolean enable)
    {
        // Clearing crop from mask 3 gives 3 & ~1 = 2; other bits are left untouched.
        mFlags = enable ? (mFlags | flag) : (mFlags & ~flag);
    }

    private boolean get(int flag)
    {
        // True only when every bit of flag is set.
        return (mFlags & flag) == flag;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof EditorMode)) return false;

        EditorMode that = (EditorMode) o;

        if (mFlags != that.mFlags) return false;
        return mMode == that.mMode;

    }

    @Override
    public int hashCode()
    {
        int result = mMode != null ? mMode.hashCode() : 0;
        result = 31 * result + mFlags;
        return result;
    }

    @Override
    public EditorMode clone()
    {
        // Builds a fresh instance through the constructor rather than through Object.clone.
        EditorMode clone = new EditorMode();
        clone.setMode(getMode());
        clone.setFlags(mFlags);
        return clone;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Needs a non-null mode: ordinal() on null throws NullPointerException, though hashCode
        // tolerates null.
        dest.writeInt(mMode.ordinal());
        dest.writeInt(mFlags);
    }

    public static final Parcelable.Creator<EditorMode> CREATOR = new Parcelable.Creator<EditorMode>()
    {
        public EditorMode createFromParcel(Parcel in)
        {
            return new EditorMode(in);
        }

        public EditorMode[] newArray(int size)
        {
            return new EditorMode[size];
        }
    };

    public enum Mode
    {
        NONE,
        TEXT
    }
}
