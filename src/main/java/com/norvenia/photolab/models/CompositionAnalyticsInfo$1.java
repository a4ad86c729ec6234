/*
 * Parcel creator for CompositionAnalyticsInfo. The one-argument createFromParcel delegates with a
 * null class loader, which the protected constructor hands on unchanged to AnalyticsInfo's parcel
 * constructor.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CompositionAnalyticsInfo$1
    implements Parcelable.ClassLoaderCreator<CompositionAnalyticsInfo>
{
    @Override
    public final CompositionAnalyticsInfo createFromParcel(Parcel parcel)
    {
        return createFromParcel(parcel, null);
    }

    @Override
    public final CompositionAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader)
    {
        return new CompositionAnalyticsInfo(source, loader);
    }

    @Override
    public final CompositionAnalyticsInfo[] newArray(int size)
    {
        return new CompositionAnalyticsInfo[size];
    }
}
