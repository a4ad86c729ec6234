package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

/**
 * Kind of processing run; value goes under "procType".
 */
public enum AnalyticsEvent$ProcessingType implements Parcelable {
        Template("template"),
        Teaser("teaser"),
        PostprocessingGif("gif"),
        PostprocessingNeuro("neuro"),
        Constructor("construct"),
        KbdEmotion("kbd_emotion"),
        KbdSticker("kbd_sticker"),
        WAStickerTab("sticker_tab");

        public final String value;

        AnalyticsEvent$ProcessingType(String value) {
            this.value = value;
        }

        /**
         * The prefix is for logs; events send value.
         */
        @Override
        public final String toString() {
            return "ProcessingType." + value;
        }

        /**
         * The keyboard emotion id is checked first, so that template is KbdEmotion even when pro.
         * A pro model is Teaser only while teasers are enabled; otherwise it is Template.
         */
        public static AnalyticsEvent$ProcessingType getProcessingType(Context context, TemplateModel model) {
            // keyboard emotion template id
            if (90000004L == model.id) {
                return KbdEmotion;
            } else if (model.isPro && Utils.isTeaserEnabled(context)) {
                return Teaser;
            } else {
                return Template;
            }
        }

        /**
         * Constructor models are checked before the animated flag. Animated models are gif and the
         * rest are neuro.
         */
        public static AnalyticsEvent$ProcessingType getPostprocessingType(TemplateModel model) {
            if (model instanceof ConstructorModel) {
                return Constructor;
            }

            return model.animated
                    ? PostprocessingGif
                    : PostprocessingNeuro;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcelled by ordinal: new types must be appended, not inserted.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<AnalyticsEvent$ProcessingType> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent$ProcessingType>() {
            @Override
            public AnalyticsEvent$ProcessingType createFromParcel(Parcel source) {
                return AnalyticsEvent$ProcessingType.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$ProcessingType createFromParcel(Parcel source, ClassLoader loader) {
                return AnalyticsEvent$ProcessingType.values()[source.readInt()];
            }

            @Override
            public AnalyticsEvent$ProcessingType[] newArray(int size) {
                return new AnalyticsEvent$ProcessingType[size];
            }
        };
    }
