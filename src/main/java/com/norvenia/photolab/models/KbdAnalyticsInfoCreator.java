/*
 * Rebuilds KbdAnalyticsInfo from a parcel through its protected constructor, which reads the
 * parent fields before the two strings. The form without a loader passes null.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class KbdAnalyticsInfoCreator implements Parcelable.ClassLoaderCreator<KbdAnalyticsInfo> {
	@Override
	public final KbdAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
		return new KbdAnalyticsInfo(source, loader);
	}

	@Override
	public final KbdAnalyticsInfo createFromParcel(Parcel source) {
		return createFromParcel(source, null);
	}

	@Override
	public final KbdAnalyticsInfo[] newArray(int size) {
		return new KbdAnalyticsInfo[size];
	}
}
