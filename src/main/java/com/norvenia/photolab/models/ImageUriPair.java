/*
 * Groups an image's source URI with an optional cache URI and an optional remote URI, where the
 * source and remote carry sizes. The three are parceled in the order source, cache, remote. The
 * local identifier is computed lazily, is not parceled, and is rebuilt from the source on the
 * first request.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;

public class ImageUriPair implements Parcelable {

    public static final String TAG = Utils.getClassTag(ImageUriPair.class);
    public static final String EXTRA = TAG;
    public static final String ARRAY_EXTRA = TAG + "_array";

    public final SizedImageUri source;
    public Uri cache;
    public SizedImageUri remote;

    private String mLocalIdentifier;

    public ImageUriPair(Uri source, Uri cache, Uri remote) {
        // A null remote stays null instead of being wrapped, and each wrapped URI gets a null
        // size.
        this(new SizedImageUri(source, null), cache, remote == null ? null : new SizedImageUri(remote, null));
    }

    public ImageUriPair(SizedImageUri source, Uri cache, SizedImageUri remote) {
        if (Utils.isEmpty(source.uri)) {
            throw new IllegalArgumentException("Empty source uri!");
        }
        this.source = source;
        this.cache = cache;
        this.remote = remote;
    }

    /**
     * Unlike the public constructors, this path does not reject an empty source URI.
     */
    public ImageUriPair(Parcel in, ClassLoader loader) {
        source = in.readParcelable(loader);
        cache = in.readParcelable(loader);
        remote = in.readParcelable(loader);
    }

    public String getLocalIdentifier(Context context) {
        if (mLocalIdentifier != null) {
            return mLocalIdentifier;
        }
        // The hash of the source URI is computed once and then cached on the instance.
        return mLocalIdentifier = Utils.hashUri(source.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(cache, flags);
        dest.writeParcelable(remote, flags);
    }

    public static final Parcelable.ClassLoaderCreator<ImageUriPair> CREATOR = new ImageUriPairCreator();
}
