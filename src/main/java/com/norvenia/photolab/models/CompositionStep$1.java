/*
 * Parcel creator for CompositionStep. Both createFromParcel forms end in the protected Parcel
 * constructor, and a null loader is replaced with CompositionStep's own class loader because the
 * constructor uses it to read the contents list.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CompositionStep$1
    implements Parcelable.ClassLoaderCreator<CompositionStep>
{
    @Override
    public final CompositionStep createFromParcel(Parcel parcel)
    {
        return createFromParcel(parcel, null);
    }

    @Override
    public final CompositionStep createFromParcel(Parcel source, ClassLoader loader)
    {
        ClassLoader cls = loader;
        if(loader == null){
            cls = CompositionStep.class.getClassLoader();
        }
        return new CompositionStep(source, cls);
    }

    @Override
    public final CompositionStep[] newArray(int size)
    {
        return new CompositionStep[size];
    }
}
