/*
 * Rebuilds ImageUriPair instances from a parcel and passes the class loader on to the URI reads.
 * The single-argument form passes null.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageUriPairCreator implements Parcelable.ClassLoaderCreator<ImageUriPair> {
	@Override
	public final ImageUriPair createFromParcel(Parcel source, ClassLoader loader) {
		return new ImageUriPair(source, loader);
	}

	@Override
	public final ImageUriPair createFromParcel(Parcel source) {
		return createFromParcel(source, null);
	}

	@Override
	public final ImageUriPair[] newArray(int size) {
		return new ImageUriPair[size];
	}
}
