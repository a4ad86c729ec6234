/*
 * Holds one processing outcome for a step position, either an error or a result, and carries it
 * through a Parcel. The public constructors each set one field and leave the other null, so the
 * owning model tells a success from a failure by checking which field is set.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.Utils;

public class ConstructorProcessingEventContainer implements Parcelable {

    public final static String TAG = Utils.getShortTag(ConstructorProcessingEventContainer.class);

    /**
     * A null loader falls back to this class's own loader.
     */
    public static final Parcelable.ClassLoaderCreator<ConstructorProcessingEventContainer> CREATOR =
            new Parcelable.ClassLoaderCreator<ConstructorProcessingEventContainer>() {

                @Override
                public ConstructorProcessingEventContainer createFromParcel(Parcel source) {
                    return createFromParcel(source, null);
                }

                @Override
                public ConstructorProcessingEventContainer createFromParcel(Parcel source, ClassLoader loader) {
                    return new ConstructorProcessingEventContainer(source,
                            loader == null ? ConstructorProcessingEventContainer.class.getClassLoader() : loader);
                }

                @Override
                public ConstructorProcessingEventContainer[] newArray(int size) {
                    return new ConstructorProcessingEventContainer[size];
                }
            };

    /**
     * Set only by the error constructor; null for a result.
     */
    public final ConstructorProcessingErrorEvent errorEvent;

    /**
     * Set only by the result constructor; null for an error.
     */
    public final ProcessingResultEvent resultEvent;

    public ConstructorProcessingEventContainer(ConstructorProcessingErrorEvent error) {
        this.errorEvent = error;
        this.resultEvent = null;
    }

    public ConstructorProcessingEventContainer(ProcessingResultEvent result) {
        this.errorEvent = null;
        this.resultEvent = result;
    }

    /**
     * Reads the error and then the result, the order writeToParcel writes them; either may come
     * back null.
     */
    ConstructorProcessingEventContainer(Parcel in, ClassLoader loader) {
        errorEvent = in.readParcelable(loader);
        resultEvent = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(errorEvent, flags);
        dest.writeParcelable(resultEvent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
