/*
 * Analytics context for processing tied to a composition, adding a composition analytics id to the
 * processing type kept by AnalyticsInfo. Errors are logged through
 * AnalyticsEvent.logProcessingError under that id. In a Parcel the parent fields come first and
 * the id after them, and the Parcel constructor reads them back in that same order.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class CompositionAnalyticsInfo extends AnalyticsInfo {

    public final String compositionAnalyticsId;

    public CompositionAnalyticsInfo(String compositionAnalyticsId, AnalyticsEvent.ProcessingType type) {
        super(type);
        this.compositionAnalyticsId = compositionAnalyticsId;
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, String code, String message) {
        // Passes null and 0 for the two arguments after the id, so only the id, stage, code and
        // message vary per call.
        AnalyticsEvent.logProcessingError(context, compositionAnalyticsId, null, 0, stage, code, message);
    }

    protected CompositionAnalyticsInfo(Parcel in, ClassLoader loader) {
        super(in, loader);
        this.compositionAnalyticsId = in.readString();
    }

    @Override
    public String toString() {
        return "CompositionAnalyticsInfo{" +
                "compositionAnalyticsId='" + compositionAnalyticsId + '\'' +
                ", processingType=" + processingType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(compositionAnalyticsId);
    }

    public static final Parcelable.ClassLoaderCreator<CompositionAnalyticsInfo> CREATOR = new CompositionAnalyticsInfo$1();
}
