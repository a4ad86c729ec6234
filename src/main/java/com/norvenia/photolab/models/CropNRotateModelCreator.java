/*
 * Rebuilds CropNRotateModel from a parcel with an optional class loader, which is passed on to the
 * nested parcelable reads. The form without a loader passes null.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CropNRotateModelCreator implements Parcelable.ClassLoaderCreator<CropNRotateModel> {
	@Override
	public final CropNRotateModel createFromParcel(Parcel source, ClassLoader loader) {
		return new CropNRotateModel(source, loader);
	}

	@Override
	public final CropNRotateModel createFromParcel(Parcel source) {
		return createFromParcel(source, null);
	}

	@Override
	public final CropNRotateModel[] newArray(int size) {
		return new CropNRotateModel[size];
	}
}
