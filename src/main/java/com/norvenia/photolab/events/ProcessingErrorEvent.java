/*
 * Holds a session id and the failure of that session's processing, and can travel in a Parcel.
 * writeToParcel writes the id and then the error as a Serializable. The Parcel constructor, used
 * by CREATOR, reads them back in the same order.
 */
package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Processing for the session failed.
 */
public class ProcessingErrorEvent extends BaseEvent implements Parcelable {

    public final Throwable error;

    public ProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }

    protected ProcessingErrorEvent(Parcel in) {
        super(in.readDouble());
        // The read order must match writeToParcel, or the parcel is misread. The error goes
        // through Serializable, which the Throwable class implements.
        this.error = (Throwable) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeSerializable(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingErrorEvent> CREATOR = new Creator<ProcessingErrorEvent>() {
        @Override
        public ProcessingErrorEvent createFromParcel(Parcel in) {
            return new ProcessingErrorEvent(in);
        }

        @Override
        public ProcessingErrorEvent[] newArray(int size) {
            return new ProcessingErrorEvent[size];
        }
    };
}

