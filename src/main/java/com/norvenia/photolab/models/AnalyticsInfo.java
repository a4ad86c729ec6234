/*
 * Abstract, parcelable analytics context carried with a processing request. create chooses a
 * concrete subclass from the processing type and template model, and from turns any Parcelable
 * into an instance. Subclasses report failures through the String onError, and the Integer
 * overload forwards to it.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public abstract class AnalyticsInfo implements Parcelable {

    public static final String EXTRA = AnalyticsInfo.class.getName();

    public final AnalyticsEvent.ProcessingType processingType;

    public static AnalyticsInfo create(TemplateModel templateModel,
                                       AnalyticsEvent.ProcessingType processingType) {
        return create(templateModel, processingType, null);
    }

    /**
     * The processing-type checks come before the model check, so a CompositionModel with a
     * keyboard or WAStickerTab type still yields the keyboard or sticker variant. Only the last
     * branch reads templateModel.legacyId, which needs a non-null model.
     */
    public static AnalyticsInfo create(TemplateModel templateModel,
                                       AnalyticsEvent.ProcessingType processingType,
                                       Integer legacyMode
    ) {
        AnalyticsInfo analyticsInfo;
        if (processingType == AnalyticsEvent.ProcessingType.KbdEmotion || processingType == AnalyticsEvent.ProcessingType.KbdSticker) {
            analyticsInfo = new KbdAnalyticsInfo(null, null, processingType);
        } else if (processingType == AnalyticsEvent.ProcessingType.WAStickerTab) {
            analyticsInfo = new WAStickersAnalyticsInfo(null, null, processingType);
        } else if (templateModel instanceof CompositionModel) {
            CompositionModel compositionModel = (CompositionModel) templateModel;
            analyticsInfo = new CompositionAnalyticsInfo(compositionModel.getAnalyticId(), processingType);
        } else {
            analyticsInfo = new ProcessingAnalyticsInfo(templateModel.legacyId, processingType, legacyMode);
        }
        return analyticsInfo;
    }

    public static AnalyticsInfo from(Parcelable parcelable) {
        if (parcelable instanceof AnalyticsInfo) {
            return (AnalyticsInfo) parcelable;
        }
        // Anything that is not an AnalyticsInfo, null included, gets a ProcessingAnalyticsInfo
        // with fixed arguments, so callers never receive null.
        return new ProcessingAnalyticsInfo("stub!", AnalyticsEvent.ProcessingType.Template, 1);
    }

    protected AnalyticsInfo(AnalyticsEvent.ProcessingType processingType) {
        this.processingType = processingType;
    }

    protected AnalyticsInfo(Parcel in, ClassLoader loader) {
        processingType = in.readParcelable(loader);
    }

    public abstract void onError(Context context, AnalyticsEvent.ProcessingStage stage,
                                 String errorCode, String errorMessage);

    public void onError(Context context, AnalyticsEvent.ProcessingStage stage,
                        Integer reqCode, String errorMessage) {
        // A null reqCode becomes the text "null" through String.valueOf(Object), and 404 becomes
        // "404".
        String errorCode = String.valueOf(reqCode);
        onError(context, stage, errorCode, errorMessage);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // processingType is written first and read first by the Parcel constructor. Any field a
        // subclass appends must follow it in the same order on both sides.
        dest.writeParcelable(processingType, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
