/*
 * Analytics details of a sticker processing that reuse KbdAnalyticsInfo unchanged. Both
 * constructors pass straight to the superclass, and the class adds only its own toString and a
 * CREATOR, so an unparcelled object comes back as this type rather than the parent.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Analytics of a WhatsApp sticker processing. Each sticker is made from a combo, so its errors
 * are reported the way KbdAnalyticsInfo reports compositions.
 */
public class WAStickersAnalyticsInfo extends KbdAnalyticsInfo {

    public WAStickersAnalyticsInfo(String templateAnalyticsId, String localIdentifier, AnalyticsEvent.ProcessingType processingType) {
        super(templateAnalyticsId, localIdentifier, processingType);
    }

    protected WAStickersAnalyticsInfo(Parcel in, ClassLoader loader) {
        super(in, loader);
    }

    /**
     * Only the template id and processing type are printed; localIdentifier is left out.
     */
    @Override
    public String toString() {
        return "WAStickersAnalyticsInfo{" +
                "templateAnalyticsId='" + templateAnalyticsId +
                "', processingType=" + processingType +
                "}";
    }

    public static final Parcelable.ClassLoaderCreator<WAStickersAnalyticsInfo> CREATOR = new Parcelable.ClassLoaderCreator<WAStickersAnalyticsInfo>() {
        @Override
        public WAStickersAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new WAStickersAnalyticsInfo(source, loader);
        }

        @Override
        public WAStickersAnalyticsInfo createFromParcel(Parcel source) {
            // Without a loader, this reads through the two-argument version with a null loader.
            return createFromParcel(source, null);
        }

        @Override
        public WAStickersAnalyticsInfo[] newArray(int size) {
            return new WAStickersAnalyticsInfo[size];
        }
    };
}
