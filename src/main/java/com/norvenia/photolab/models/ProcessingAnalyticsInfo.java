/*
 * Carries analytics context for one processing run: the processing type held by the superclass, a
 * template id, a start time and an optional photo count. The object moves between components as a
 * Parcel. The normal constructor stamps the start time from the wall clock. The parcel constructor
 * restores fields in exactly the order writeToParcel writes them, superclass part first. When
 * processing fails, onError hands the whole object to AnalyticsEvent.processingFailed.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class ProcessingAnalyticsInfo extends AnalyticsInfo {
    /**
     * The loader-less createFromParcel delegates with a null loader, which then reaches the
     * superclass parcel constructor unchanged.
     */
    public static final Parcelable.ClassLoaderCreator<ProcessingAnalyticsInfo> CREATOR = new ClassLoaderCreator<ProcessingAnalyticsInfo>() {
        @Override
        public ProcessingAnalyticsInfo createFromParcel(Parcel source, ClassLoader classLoader) {
            return new ProcessingAnalyticsInfo(source, classLoader);
        }

        @Override
        public ProcessingAnalyticsInfo createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingAnalyticsInfo[] newArray(int size) {
            return new ProcessingAnalyticsInfo[size];
        }
    };

    public final String templateLegacyId;
    public final long startTime;
    /**
     * Boxed so it can be null; writeSerializable and readSerializable carry null through a parcel
     * round trip.
     */
    public final Integer numberOfPhotos;

    protected ProcessingAnalyticsInfo(String templateLegacyId, AnalyticsEvent.ProcessingType processingType, Integer numberOfPhotos) {
        super(processingType);
        this.templateLegacyId = templateLegacyId;
        // Milliseconds since the epoch, taken once at construction; a copy rebuilt from a parcel
        // keeps this value instead of restamping it.
        this.startTime = System.currentTimeMillis();
        this.numberOfPhotos = numberOfPhotos;
    }

    /**
     * Reads must mirror writeToParcel (superclass, then string, long, serializable); changing one
     * side without the other shifts every later field.
     */
    protected ProcessingAnalyticsInfo(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        templateLegacyId = parcel.readString();
        startTime = parcel.readLong();
        numberOfPhotos = (Integer) parcel.readSerializable();
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, String errorIdentifier, String reason) {
        // Passes itself, together with the failing stage, error identifier and reason, to the
        // analytics helper.
        AnalyticsEvent.processingFailed(context, this, stage, errorIdentifier, reason);
    }

    @Override
    public String toString() {
        return "ProcessingAnalyticsInfo{" +
                "templateLegacyId='" + templateLegacyId + '\'' +
                ", processingType=" + processingType +
                ", startTime=" + startTime +
                ", numberOfPhotos=" + numberOfPhotos +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first because the parcel constructor calls super before reading
        // this class's fields.
        super.writeToParcel(dest, flags);
        dest.writeString(templateLegacyId);
        dest.writeLong(startTime);
        dest.writeSerializable(numberOfPhotos);
    }
}
