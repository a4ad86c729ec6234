package com.norvenia.photolab.utils.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;

/**
 * Processing step that failed; value goes under "stage".
 */
public enum AnalyticsEvent$ProcessingStage implements Parcelable {
        Cache("cache"),
        Size("size"),
        Upload_1("upload_1"),
        Upload_2("upload_2"),
        Upload_3("upload_3"),
        UploadBg_1("upload_bg_1"),
        UploadBg_2("upload_bg_2"),
        UploadBg_3("upload_bg_3"),
        Request("request"),
        Check("check"),
        Check_1("check_1"),
        Check_2("check_2"),
        Check_3("check_3"),
        Download_1("download_1"),
        Download_2("download_2"),
        Download_3("download_3");

        public final String value;

        AnalyticsEvent$ProcessingStage(String value) {
            this.value = value;
        }

        public static final String EXTRA = Utils.getTag(AnalyticsEvent$ProcessingStage.class);

        /**
         * The "ProcessingStage." prefix is for logs only; events send value instead.
         */
        @Override
        public final String toString() {
            return "ProcessingStage." + value;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Written as its ordinal, so new stages must be appended at the end. Inserting one
            // shifts the meaning of values already in parcels.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<AnalyticsEvent$ProcessingStage> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent$ProcessingStage>() {
            @Override
            public AnalyticsEvent$ProcessingStage createFromParcel(Parcel source) {
                // An ordinal beyond the current stages throws ArrayIndexOutOfBoundsException.
                return AnalyticsEvent$ProcessingStage.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$ProcessingStage createFromParcel(Parcel source, ClassLoader loader) {
                return AnalyticsEvent$ProcessingStage.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$ProcessingStage[] newArray(int size) {
                return new AnalyticsEvent$ProcessingStage[size];
            }
        };
    }
