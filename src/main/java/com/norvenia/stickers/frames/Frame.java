/*
 * Holds a frame's type code and value. It is parsed from and printed as a "type|value" string and
 * passed between components as a Parcelable, and equals and hashCode compare both fields.
 */
package com.norvenia.stickers.frames;

import android.os.Parcel;
import android.os.Parcelable;

public class Frame implements Parcelable
{
    int type;
    String value;

    // Parses a "type|value" specification.
    public Frame(String spec)
    {
        // A null spec, or one without a '|' after at least one character, leaves type 0 and value
        // null; "2|#FF0000" gives type 2 and value "#FF0000". A non-numeric type throws
        // NumberFormatException.
        if (spec != null && spec.indexOf("|") > 0)
        {
            int idx = spec.indexOf("|");
            type = Integer.valueOf(spec.substring(0, idx));
            value = spec.substring(idx + 1);
        }
    }

    @Override
    public String toString()
    {
        // A null value prints as empty, so parsing this string back yields an empty value rather
        // than null.
        return type + "|" + (value != null ? value : "");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the private Parcel constructor.
        dest.writeInt(type);
        dest.writeString(value);
    }

    public static final Creator<Frame> CREATOR = new Creator<Frame>()
    {
        @Override
        public Frame createFromParcel(Parcel source)
        {
            return new Frame(source);
        }

        @Override
        public Frame[] newArray(int size)
        {
            return new Frame[size];
        }
    };

    private Frame(Parcel source)
    {
        type = source.readInt();
        value = source.readString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Frame)) return false;

        Frame frame = (Frame) o;

        if (type != frame.type) return false;
        if (value != null ? !value.equals(frame.value) : frame.value != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = type;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
