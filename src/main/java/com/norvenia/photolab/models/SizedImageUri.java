/*
 * Pairs an image Uri with its Size so both travel together through a Parcel. They are written as
 * two parcelables, uri then size. equals treats any two uris that Utils.isUriEmpty reports as
 * empty as the same.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;

public class SizedImageUri implements Parcelable {
    public static final String TAG = Utils.getTag(SizedImageUri.class);
    /**
     * A plain Creator, so createFromParcel passes a null loader. The uri is then read with the
     * default class loader and the size with the class loader of Size.
     */
    public static final Parcelable.Creator<SizedImageUri> CREATOR = new Parcelable.Creator<SizedImageUri>() {
        public SizedImageUri createFromParcel(Parcel source) {
            return new SizedImageUri(source, null);
        }

        public SizedImageUri[] newArray(int size) {
            return new SizedImageUri[size];
        }
    };

    /**
     * Written and read as a parcelable, before size.
     */
    public final Uri uri;
    public final Size size;

    public SizedImageUri(Uri uri, Size size) {
        this.uri = uri;
        this.size = size;
    }

    private SizedImageUri(Parcel parcel, ClassLoader loader) {
        uri = parcel.readParcelable(loader);
        size = parcel.readParcelable(loader != null ? loader : Size.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor: uri first, then size.
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(size, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, so a subclass instance can compare equal.
        if (!(o instanceof SizedImageUri)) return false;

        SizedImageUri that = (SizedImageUri) o;

        // When this uri counts as empty, only another empty uri matches; otherwise Uri.equals
        // decides. Size is compared null-safely.
        return (Utils.isUriEmpty(uri) ?
                Utils.isUriEmpty(that.uri) :
                uri.equals(that.uri)) &&
                        (size == null ? that.size == null : size.equals(that.size));
    }
}
