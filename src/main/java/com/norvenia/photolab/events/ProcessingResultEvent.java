package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.stickers.utils.FileExtension;


import java.util.ArrayList;

/**
 * Result of the processing for a session: the local result file (resultUri), the remote result it
 * was downloaded from (sourceUri, null for a local original), the result's tracking name, the
 * steps that made it, extras (e.g. the result size and face points) and face flags (faceStatus
 * bit 1: a face on the original, bit 2: a face in the result).
 */
public class ProcessingResultEvent extends BaseEvent implements Parcelable {

    public static final String EXTRA = "processing_result_event";

    public enum Kind implements Parcelable {
        IMAGE, GIF, VIDEO;

        public static final String EXTRA = "result_kind";

        /**
         * Kind of a result by the extension of its file name or URL: gif, mp4 (video), otherwise
         * an image.
         */
        public static Kind getKindByFileExtension(String nameOrUrl) {
            final String extension = FileExtension.getExtensionFromUrl(nameOrUrl);
            if (FileExtension.isAnimatedImage(extension)) {
                return GIF;
            }
            return FileExtension.isVideo(extension) ? VIDEO : IMAGE;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel source) {
                return Kind.values()[source.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }

    public final Kind kind;
    public final Uri resultUri;
    public final Uri sourceUri;
    public final String trackingInfo;
    public final ArrayList<CompositionStep> steps;
    public final Bundle extras;
    public final int faceStatus;

    public ProcessingResultEvent(double sessionId, Kind kind, Uri resultUri, Uri sourceUri, String trackingInfo,
                                 ArrayList<CompositionStep> steps, Bundle extras, int faceStatus) {
        super(sessionId);
        this.kind = kind;
        this.resultUri = resultUri;
        this.sourceUri = sourceUri;
        this.trackingInfo = trackingInfo;
        this.steps = steps;
        this.extras = extras;
        this.faceStatus = faceStatus;
    }

    public ProcessingResultEvent(ProcessingResultEvent other) {
        this(other.sessionId, other.kind, other.resultUri, other.sourceUri, other.trackingInfo,
                new ArrayList<>(other.steps), new Bundle(other.extras), other.faceStatus);
    }

    protected ProcessingResultEvent(Parcel in) {
        super(in.readDouble());
        this.kind = Kind.values()[in.readInt()];
        ClassLoader loader = getClass().getClassLoader();
        this.resultUri = in.readParcelable(loader);
        this.sourceUri = in.readParcelable(loader);
        this.trackingInfo = in.readString();
        this.steps = in.createTypedArrayList(CompositionStep.CREATOR);
        this.extras = in.readBundle(loader);
        this.faceStatus = in.readInt();
    }

    /**
     * The last step, which made this result; null without steps.
     */
    public CompositionStep getCompositionStep() {
        return steps == null || steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    /**
     * Number of photos the result was made from: the inputs of its first step.
     */
    public int getPhotoCount() {
        return steps == null || steps.isEmpty() || steps.get(0).contents == null ? 0 : steps.get(0).contents.size();
    }

    @Override
    public String toString() {
        return "ProcessingResultEvent{" + sessionId + ", " + kind + ", " + resultUri + ", " + trackingInfo + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeInt(kind.ordinal());
        dest.writeParcelable(resultUri, flags);
        dest.writeParcelable(sourceUri, flags);
        dest.writeString(trackingInfo);
        dest.writeTypedList(steps);
        dest.writeBundle(extras);
        dest.writeInt(faceStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingResultEvent> CREATOR = new Creator<ProcessingResultEvent>() {
        @Override
        public ProcessingResultEvent createFromParcel(Parcel in) {
            return new ProcessingResultEvent(in);
        }

        @Override
        public ProcessingResultEvent[] newArray(int size) {
            return new ProcessingResultEvent[size];
        }
    };
}
