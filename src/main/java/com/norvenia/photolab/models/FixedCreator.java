/*
 * Restores a Fixed from the single int it wrote. The class loader is ignored because no nested
 * objects are read.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class FixedCreator implements Parcelable.ClassLoaderCreator<Fixed> {
	@Override
	public final Fixed createFromParcel(Parcel source, ClassLoader loader) {
		return new Fixed(source.readInt());
	}

	@Override
	public final Fixed createFromParcel(Parcel source) {
		return createFromParcel(source, null);
	}

	@Override
	public final Fixed[] newArray(int size) {
		return new Fixed[size];
	}
}
