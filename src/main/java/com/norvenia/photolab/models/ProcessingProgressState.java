/*
 * Lists the stages of a processing run in order. The stage is parcelled as its ordinal int and
 * rebuilt by indexing values().
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum ProcessingProgressState implements Parcelable {
    PREPARING, UPLOADING, PROCESSING, DOWNLOADING, DONE;

    public static final Parcelable.ClassLoaderCreator<ProcessingProgressState> CREATOR = new ClassLoaderCreator<ProcessingProgressState>() {
        @Override
        public ProcessingProgressState createFromParcel(Parcel source, ClassLoader classLoader) {
            // Reordering or inserting constants changes what an already-written int means. A value
            // outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            return ProcessingProgressState.values()[source.readInt()];
        }

        @Override
        public ProcessingProgressState createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingProgressState[] newArray(int size) {
            return new ProcessingProgressState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, matching the single readInt in CREATOR.
        dest.writeInt(ordinal());
    }
}
