/*
 * Holds the tab lists for filters and GIFs, and a Kind that says which postprocessing flow is
 * meant. Kind travels between components as a Parcelable, written as its ordinal.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Settings "postprocessing" section: the tabs offered after a result.
 */
public class Postprocessing {
    public PostprocessingTab[] processingFiltersTabs;
    public PostprocessingTab[] processingGifTabs;

    public enum Kind implements Parcelable {
        EFFECTS,
        GIF,
        CONSTRUCTOR;

        public static final String EXTRA = "postprocessing_kind";

        /**
         * The kind as analytics names it: "effects", "gif", "constructor".
         */
        public String getAnalyticName() {
            // For example, CONSTRUCTOR becomes "constructor".
            return name().toLowerCase(Locale.US);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<Postprocessing.Kind> CREATOR = new Creator<Postprocessing.Kind>() {
            @Override
            public Postprocessing.Kind createFromParcel(Parcel source) {
                // Reads the ordinal written by writeToParcel, so GIF comes back from 1. Reordering
                // the constants would change which Kind a parcel decodes to.
                return Postprocessing.Kind.values()[source.readInt()];
            }

            @Override
            public Postprocessing.Kind[] newArray(int size) {
                return new Postprocessing.Kind[size];
            }
        };
    }
}
