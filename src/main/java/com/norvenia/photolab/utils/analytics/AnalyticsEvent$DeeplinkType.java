package com.norvenia.photolab.utils.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Origin of a deeplink; toString returns value.
 */
public enum AnalyticsEvent$DeeplinkType implements Parcelable {
        NOTIFICATION("notification"), OTHER("other"),
        FIREBASE("firebase"), APPSFLYER("appsflyer"), UNIVERSAL("universal"),
        PHOTOLAB("photolab"), UNKNOWN("unknown");
        public final String value;

        AnalyticsEvent$DeeplinkType(String name) {
            value = name;
        }

        @Override
        public final String toString() {
            return this.value;
        }

        public static final String EXTRA_TYPE = "analytics_type";

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcelled by ordinal, so new constants may only be appended. Reordering or removing
            // one changes what values already in parcels read back as.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<AnalyticsEvent$DeeplinkType> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent$DeeplinkType>() {
            @Override
            public AnalyticsEvent$DeeplinkType createFromParcel(Parcel source) {
                // An ordinal beyond the current constants throws ArrayIndexOutOfBoundsException
                // here.
                return AnalyticsEvent$DeeplinkType.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$DeeplinkType createFromParcel(Parcel source, ClassLoader loader) {
                return AnalyticsEvent$DeeplinkType.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$DeeplinkType[] newArray(int size) {
                return new AnalyticsEvent$DeeplinkType[size];
            }
        };
    }
