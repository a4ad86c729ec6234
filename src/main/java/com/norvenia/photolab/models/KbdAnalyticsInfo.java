/*
 * Extends analytics info with a template analytics id and a local image identifier, and reports
 * processing errors with both. The parent's parcel fields come first, then the two strings, and
 * the parcel constructor reads them back in that order.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class KbdAnalyticsInfo extends AnalyticsInfo {

    public final String templateAnalyticsId;
    public final String localIdentifier;

    public KbdAnalyticsInfo(String templateAnalyticsId, String localIdentifier, AnalyticsEvent.ProcessingType processingType) {
        super(processingType);
        this.templateAnalyticsId = templateAnalyticsId;
        this.localIdentifier = localIdentifier;
    }

    protected KbdAnalyticsInfo(Parcel in, ClassLoader loader) {
        super(in, loader);
        this.templateAnalyticsId = in.readString();
        this.localIdentifier = in.readString();
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage processingStage, String message, String details) {
        // The KbdEmotion processing type is reported as emotion; every other type, null included,
        // is reported as composition.
        String type = processingType == AnalyticsEvent.ProcessingType.KbdEmotion ? "emotion" : "composition";
        // The second id argument is passed as null because this info has no value for it.
        AnalyticsEvent.processingError(context, templateAnalyticsId, null, localIdentifier, processingStage, message, details, type);
    }

    @Override
    public String toString() {
        return "KbdAnalyticsInfo{" +
                "templateAnalyticsId='" + templateAnalyticsId +
                "'localIdentifier='" + localIdentifier +
                "', processingType=" + processingType +
                "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent must write first, because its parcel constructor reads first.
        super.writeToParcel(dest, flags);
        dest.writeString(templateAnalyticsId);
        dest.writeString(localIdentifier);
    }

    public static final Parcelable.ClassLoaderCreator<KbdAnalyticsInfo> CREATOR = new KbdAnalyticsInfoCreator();
}
