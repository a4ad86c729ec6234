/*
 * Parcel creator for CompositionModel. Both createFromParcel forms end in the Parcel constructor,
 * and a null loader is replaced with CompositionModel's own class loader because the constructor
 * hands the loader to its nested parcelable reads.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CompositionModel$1
    implements Parcelable.ClassLoaderCreator<CompositionModel>
{
    @Override
    public final CompositionModel createFromParcel(Parcel parcel)
    {
        return createFromParcel(parcel, null);
    }

    @Override
    public final CompositionModel createFromParcel(Parcel source, ClassLoader loader)
    {
        ClassLoader cls = loader;
        if(loader == null){
            cls = CompositionModel.class.getClassLoader();
        }
        return new CompositionModel(source, cls);
    }

    @Override
    public final CompositionModel[] newArray(int size)
    {
        return new CompositionModel[size];
    }
}
