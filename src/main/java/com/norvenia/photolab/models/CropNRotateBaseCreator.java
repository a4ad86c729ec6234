/*
 * Rebuilds CropNRotateBase instances from a parcel. The overload without a loader passes a null
 * class loader, and newArray supplies typed arrays.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CropNRotateBaseCreator implements Parcelable.ClassLoaderCreator<CropNRotateBase> {
	@Override
	public final CropNRotateBase createFromParcel(Parcel source, ClassLoader loader) {
		return new CropNRotateBase(source, loader);
	}

	@Override
	public final CropNRotateBase createFromParcel(Parcel source) {
		return createFromParcel(source, null);
	}

	@Override
	public final CropNRotateBase[] newArray(int size) {
		return new CropNRotateBase[size];
	}
}
