/*
 * Describes a session's processing stage plus a step counter, stamped with the time it was made,
 * and can be parcelled. The two-argument constructor leaves progress and total at 0, which
 * getDescription treats as having no step count. writeToParcel writes the id, the state's ordinal,
 * progress, total and time. The Parcel constructor reads the same fields in the same order, so the
 * two must change together.
 */
package com.norvenia.photolab.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.ProcessingProgressState;

/**
 * Progress of the processing for a session: its stage and, while processing a multi-step
 * composition, the step count. timeMillis is when the event was made.
 */
public class ProcessingProgressEvent extends BaseEvent implements Parcelable {

    public final ProcessingProgressState state;
    public final int progress;
    public final int total;
    public final long timeMillis;

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state) {
        this(sessionId, state, 0, 0);
    }

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state, int progress, int total) {
        super(sessionId);
        this.state = state;
        this.progress = progress;
        this.total = total;
        // Taken at construction and carried through the parcel, so a rebuilt copy keeps the
        // original time rather than the moment it was unparcelled.
        this.timeMillis = System.currentTimeMillis();
    }

    protected ProcessingProgressEvent(Parcel in) {
        super(in.readDouble());
        // The state travels as its ordinal, so reordering or inserting ProcessingProgressState
        // constants changes what an existing parcel decodes to.
        this.state = ProcessingProgressState.values()[in.readInt()];
        this.progress = in.readInt();
        this.total = in.readInt();
        this.timeMillis = in.readLong();
    }

    /**
     * Status text for the stage; processing with more than one step shows the step, e.g. 2/3.
     */
    public String getDescription(Context context) {
        switch (state) {
            case PREPARING:
                return context.getString(R.string.processing_state_preparing);
            case UPLOADING:
                return context.getString(R.string.processing_state_uploading);
            case PROCESSING:
                // Both checks must hold: total 3 and progress 2 give the step text with 2 and 3,
                // while total 1 or progress 0 falls back to the plain processing text.
                return total > 1 && progress > 0
                        ? context.getString(R.string.processing_state_processing_step, progress, total)
                        : context.getString(R.string.processing_state_processing);
            case DOWNLOADING:
                return context.getString(R.string.processing_state_downloading);
            // Every state not listed above shows the done text.
            default:
                return context.getString(R.string.processing_state_done);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeInt(state.ordinal());
        dest.writeInt(progress);
        dest.writeInt(total);
        dest.writeLong(timeMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ProcessingProgressEvent{" + sessionId + ", " + state + ", " + progress + "/" + total + "}";
    }

    public static final Creator<ProcessingProgressEvent> CREATOR = new Creator<ProcessingProgressEvent>() {
        @Override
        public ProcessingProgressEvent createFromParcel(Parcel in) {
            return new ProcessingProgressEvent(in);
        }

        @Override
        public ProcessingProgressEvent[] newArray(int size) {
            return new ProcessingProgressEvent[size];
        }
    };
}
