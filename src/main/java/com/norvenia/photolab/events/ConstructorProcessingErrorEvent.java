/*
 * Carries a session id and the failure of a constructor step, and can be written to and rebuilt
 * from a Parcel. writeToParcel writes the id and then the throwable as a Serializable. The Parcel
 * constructor, which CREATOR calls, reads them back in that same order. isNoFaceError classifies a
 * throwable as the no-face case by its type.
 */
package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.exceptions.NoFace;

/**
 * A failed constructor step, kept with the constructor model and saved with it.
 */
public class ConstructorProcessingErrorEvent extends BaseEvent implements Parcelable {

    public final Throwable throwable;

    public ConstructorProcessingErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId);
        this.throwable = throwable;
    }

    protected ConstructorProcessingErrorEvent(Parcel in) {
        super(in.readDouble());
        // The cast holds because writeToParcel writes only this Throwable; a null throwable comes
        // back as null.
        this.throwable = (Throwable) in.readSerializable();
    }

    /**
     * True when the step failed because no face was found on the photo.
     */
    public static boolean isNoFaceError(Throwable throwable) {
        // instanceof is false for null, so a missing throwable never counts as a no-face error.
        return throwable instanceof NoFace;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeSerializable(throwable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConstructorProcessingErrorEvent> CREATOR = new Creator<ConstructorProcessingErrorEvent>() {
        @Override
        public ConstructorProcessingErrorEvent createFromParcel(Parcel in) {
            return new ConstructorProcessingErrorEvent(in);
        }

        @Override
        public ConstructorProcessingErrorEvent[] newArray(int size) {
            return new ConstructorProcessingErrorEvent[size];
        }
    };
}
