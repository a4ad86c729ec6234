/*
 * Reports one sticker that finished successfully during batch processing: the sticker, its
 * processing result, and how many of the total are done. It can be parcelled; the parcel holds the
 * session id first, then the sticker, result, progress, total and creation time, and the private
 * constructor reads them in that same order. Equality and hashing depend only on the sticker, so
 * two events for the same sticker compare equal whatever their progress.
 */
package com.norvenia.photolab.wastickers;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;

public class WAProcessingProgressEvent extends BaseEvent implements Parcelable {

    public final Settings.WASticker sticker;
    public final ProcessingResultEvent result;
    public final int progress;
    public final int total;
    /**
     * Wall-clock time at construction, kept unchanged through parceling.
     */
    public final long createdAt;

    public WAProcessingProgressEvent(double start, Settings.WASticker sticker, ProcessingResultEvent result, int progress, int total) {
        super(start);
        createdAt = System.currentTimeMillis();
        this.sticker = sticker;
        this.result = result;
        // The pair is swapped when reversed, so progress never exceeds total: (7, 5) is stored as
        // progress 5 of total 7.
        if (progress <= total) {
            this.progress = progress;
            this.total = total;
        } else {
            this.progress = total;
            this.total = progress;
        }
    }

    private WAProcessingProgressEvent(Parcel parcel, ClassLoader classLoader) {
        // The session id comes first because the superclass constructor needs it before the other
        // fields can be read.
        super(parcel.readDouble());
        this.sticker = parcel.readParcelable(classLoader);
        this.result = parcel.readParcelable(classLoader);
        this.progress = parcel.readInt();
        this.total = parcel.readInt();
        this.createdAt = parcel.readLong();
    }

    public final boolean isValid() {
        // Requires more than one item and a progress inside 1..total: 3/10 passes, while 1/1 and
        // 0/10 fail.
        return total > 1 && progress > 0 && progress <= total;
    }

    public final String getProgressText() {
        // For example "3/10".
        return progress + "/" + total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeParcelable(this.sticker, flags);
        dest.writeParcelable(this.result, flags);
        dest.writeInt(this.progress);
        dest.writeInt(this.total);
        dest.writeLong(this.createdAt);
    }

    public static final ClassLoaderCreator<WAProcessingProgressEvent> CREATOR = new ClassLoaderCreator<WAProcessingProgressEvent>() {

        @Override
        public WAProcessingProgressEvent[] newArray(int size) {
            return new WAProcessingProgressEvent[size];
        }

        @Override
        public WAProcessingProgressEvent createFromParcel(Parcel parcel) {
            // Passing this class's loader lets readParcelable load the app classes when
            // reading the nested sticker and result.
            return create(parcel, WAProcessingProgressEvent.class.getClassLoader());
        }

        @Override
        public WAProcessingProgressEvent createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return create(parcel, classLoader);
        }

        private WAProcessingProgressEvent create(Parcel parcel, ClassLoader classLoader) {
            return new WAProcessingProgressEvent(parcel, classLoader);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WAProcessingProgressEvent)) return false;

        WAProcessingProgressEvent that = (WAProcessingProgressEvent) o;

        // Only the sticker is compared, consistent with hashCode below.
        return sticker.equals(that.sticker);
    }

    @Override
    public int hashCode() {
        return sticker.hashCode();
    }
}
