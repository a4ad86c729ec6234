/*
 * Holds postprocessing state layered on one main processing result. It tracks the last committed
 * effect position with its result, a pending future position while an effect is processed, and the
 * selected tab. The select overloads drive the transitions: effect 0 commits the original at once,
 * another effect only becomes pending, and the two-argument select commits a position with its
 * result. applyLastResult and addLastResult build a combined event whose steps are the main
 * result's followed by the last result's. The whole state parcels in one fixed field order.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import java.io.File;
import java.util.ArrayList;

public class ResultInfo implements Parcelable {
    public static final String TAG = Utils.getTag(ResultInfo.class);
    /**
     * EXTRA is the same string as TAG.
     */
    public static final String EXTRA = TAG;
    public static final Parcelable.ClassLoaderCreator<ResultInfo> CREATOR = new ClassLoaderCreator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel source, ClassLoader classLoader) {
            return new ResultInfo(source, classLoader);
        }

        @Override
        public ResultInfo createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };

    /**
     * Fixed for the object's lifetime; everything else describes effects applied on top of it.
     */
    public final ProcessingResultEvent mainProcessingResult;
    /**
     * Starts at the original: no group tab (-1), effect 0 named "none", no template.
     */
    private PostprocessingPosition mLastResultPosition = new PostprocessingPosition(-1, null, 0, "none", null);
    private PostprocessingTabPosition mSelectedTabPosition = PostprocessingTabPosition.NO_GROUP_TAB_POSITION;
    /**
     * Null until a commit; getLastResultEvent falls back to mainProcessingResult while it is null.
     */
    private ProcessingResultEvent mLastProcessingResult;
    /**
     * Non-null with a nonzero effect position means an effect is awaiting its result.
     */
    private PostprocessingPosition mFuturePosition;

    /**
     * Read order must match writeToParcel: main result, last position, last result, future
     * position, selected tab.
     */
    ResultInfo(Parcel parcel, ClassLoader classLoader) {
        mainProcessingResult = parcel.readParcelable(classLoader);
        mLastResultPosition = parcel.readParcelable(classLoader);
        mLastProcessingResult = parcel.readParcelable(classLoader);
        mFuturePosition = parcel.readParcelable(classLoader);
        mSelectedTabPosition = parcel.readParcelable(classLoader);
    }

    public ResultInfo(ProcessingResultEvent mainProcessingResult) {
        this.mainProcessingResult = mainProcessingResult;
    }

    public boolean isInProgress() {
        // A future position whose effect is 0 does not count as in progress.
        return mFuturePosition != null && mFuturePosition.effectPosition != 0;
    }

    public boolean isOriginal() {
        // Reflects a pending selection when there is one. After select of effect 3 and before its
        // result, this is false although mLastResultPosition still has effect 0.
        return getSelectedEffectPosition().effectPosition == 0;
    }

    public void cancelProcessing() {
        // Drops only the pending position; the last committed position and result stay as they
        // were.
        mFuturePosition = null;
    }

    public PostprocessingPosition getSelectedEffectPosition() {
        return isInProgress() ? mFuturePosition : mLastResultPosition;
    }

    public PostprocessingPosition getLastResultPosition() {
        return mLastResultPosition;
    }

    public PostprocessingTabPosition getSelectedTabPosition() {
        return mSelectedTabPosition;
    }

    public ProcessingResultEvent getLastResultEvent() {
        return mLastProcessingResult != null ? mLastProcessingResult : mainProcessingResult;
    }

    public void select(PostprocessingTabPosition tabPosition) {
        mSelectedTabPosition = tabPosition;
    }

    public void select(PostprocessingPosition libraryItemPosition) {
        // The original is committed immediately, with mainProcessingResult as its result, and any
        // pending effect is discarded.
        if (libraryItemPosition.effectPosition == 0) {
            mLastResultPosition = libraryItemPosition;
            mLastProcessingResult = mainProcessingResult;
            mFuturePosition = null;
        } else {
            // The committed position and result keep describing the previous effect until the
            // two-argument select is called.
            mFuturePosition = libraryItemPosition;
        }
    }

    /**
     * Commits whatever position is given, including effect 0, with the supplied result, and clears
     * any pending position.
     */
    public void select(PostprocessingPosition libraryItemPosition, ProcessingResultEvent lastProcessingResult) {
        mLastProcessingResult = lastProcessingResult;
        mLastResultPosition = libraryItemPosition;
        mFuturePosition = null;
    }

    public ProcessingResultEvent applyLastResult() throws CouldNotOpenImageException {
        // Also thrown before any commit, since the field starts null.
        if (mLastProcessingResult == null) {
            throw new IllegalStateException("Last postprocessing ResultEvent = null!");
        }

        File from = new File(mLastProcessingResult.resultUri.getPath());
        String extension = FileExtension.getExtension(mLastProcessingResult.resultUri);
        String mainResultExtension = FileExtension.getExtension(mainProcessingResult.resultUri);
        // With matching extensions the last result replaces the main file's URI. Otherwise, for
        // example with main extension jpg and last png, the main URI string has its last "jpg"
        // swapped for "png".
        Uri toUri = Utils.isEqual(extension, mainResultExtension) ?
                mainProcessingResult.resultUri :
                Uri.parse(replaceLast(mainProcessingResult.resultUri.toString(), mainResultExtension, extension));

        File to = new File(toUri.getPath());
        // renameTo moves the file, so on success the last result no longer exists at its own path.
        // A failed move surfaces as CouldNotOpenImageException.
        if (!from.renameTo(to)) {
            throw new CouldNotOpenImageException();
        }

        // The main result's steps come first so the returned event lists the full chain. Every
        // field except the URI is taken from the last result.
        ArrayList<CompositionStep> formats = new ArrayList<>(mainProcessingResult.steps);
        formats.addAll(mLastProcessingResult.steps);
        return new ProcessingResultEvent(mLastProcessingResult.sessionId, mLastProcessingResult.kind, toUri,
                mLastProcessingResult.sourceUri, mLastProcessingResult.trackingInfo, formats,
                mLastProcessingResult.extras, mLastProcessingResult.faceStatus);
    }

    private static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        // With no match the text is returned unchanged. replaceLast("a.jpg.jpg", "jpg", "png")
        // finds index 6 and yields "a.jpg.png".
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * Same combination as applyLastResult, but the file is not moved and the last result's own URI
     * is kept.
     */
    public ProcessingResultEvent addLastResult() {
        if (mLastProcessingResult == null) {
            throw new IllegalStateException("Last postprocessing ResultEvent = null!");
        }

        ArrayList<CompositionStep> formats = new ArrayList<>(mainProcessingResult.steps);
        formats.addAll(mLastProcessingResult.steps);
        return new ProcessingResultEvent(mLastProcessingResult.sessionId, mLastProcessingResult.kind,
                mLastProcessingResult.resultUri, mLastProcessingResult.sourceUri, mLastProcessingResult.trackingInfo,
                formats, mLastProcessingResult.extras, mLastProcessingResult.faceStatus);
    }

    @Override
    public String toString() {
        // mSelectedTabPosition is not included.
        return new StringBuilder(1024).append(TAG).append('{')
                .append("mainProcessingResult=").append(mainProcessingResult)
                .append(", mLastResultPosition=").append(mLastResultPosition)
                .append(", mLastResultEvent=").append(mLastProcessingResult)
                .append(", mFuturePosition=").append(mFuturePosition)
                .append("}").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultInfo that = (ResultInfo) o;
        // mSelectedTabPosition is ignored, so two objects differing only in the selected tab
        // compare equal.
        return (mLastResultPosition == null ? that.mLastResultPosition == null : mLastResultPosition.equals(that.mLastResultPosition)) &&
                (mFuturePosition == null ? that.mFuturePosition == null : mFuturePosition.equals(that.mFuturePosition)) &&
                (mLastProcessingResult == null ? that.mLastProcessingResult == null : mLastProcessingResult.equals(that.mLastProcessingResult)) &&
                mainProcessingResult.equals(that.mainProcessingResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the parcel constructor.
        dest.writeParcelable(mainProcessingResult, flags);
        dest.writeParcelable(mLastResultPosition, flags);
        dest.writeParcelable(mLastProcessingResult, flags);
        dest.writeParcelable(mFuturePosition, flags);
        dest.writeParcelable(mSelectedTabPosition, flags);
    }

    /**
     * Identifies a tab by index and legacy id; index -1 (NO_GROUP) means no group.
     */
    public static class PostprocessingTabPosition implements Parcelable {

        public static final int NO_GROUP = -1;
        public static final String NO_GROUP_LEGACY_ID = "no_tab";
        /**
         * One shared instance with index -1 and a null id.
         */
        public static final PostprocessingTabPosition NO_GROUP_TAB_POSITION = new PostprocessingTabPosition(-1, null);
        public static final Parcelable.ClassLoaderCreator<PostprocessingTabPosition> CREATOR = new ClassLoaderCreator<PostprocessingTabPosition>() {
            @Override
            public PostprocessingTabPosition createFromParcel(Parcel source, ClassLoader classLoader) {
                return new PostprocessingTabPosition(source, classLoader);
            }

            @Override
            public PostprocessingTabPosition createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public PostprocessingTabPosition[] newArray(int size) {
                return new PostprocessingTabPosition[size];
            }
        };
        public final int tabPosition;
        public final String tabLegacyId;

        public PostprocessingTabPosition(int tabPosition, String tabLegacyId) {
            // -1 is allowed as NO_GROUP and anything lower is rejected. The parcel constructor
            // does not repeat this check.
            if (tabPosition < -1) {
                throw new IllegalArgumentException("Invalid group position " + tabPosition);
            }
            this.tabPosition = tabPosition;
            this.tabLegacyId = tabLegacyId;
        }

        private PostprocessingTabPosition(Parcel parcel, ClassLoader classLoader) {
            tabPosition = parcel.readInt();
            tabLegacyId = parcel.readString();
        }

        public String getAnalyticsTabLegacyId() {
            // A null id is reported as "no_tab".
            return tabLegacyId == null ? NO_GROUP_LEGACY_ID : tabLegacyId;
        }

        public int getAnalyticsTabPosition() {
            // NO_GROUP is reported as 0, so no group and the tab at index 0 report the same
            // position.
            return tabPosition == NO_GROUP ? 0 : tabPosition;
        }

        @Override
        public String toString() {
            return "PostprocessingTabPosition{" +
                    "tabPosition=" + tabPosition +
                    ", tabLegacyId=" + tabLegacyId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PostprocessingTabPosition that = (PostprocessingTabPosition) o;
            // equals compares runtime classes, so a PostprocessingTabPosition never equals a
            // PostprocessingPosition with the same tab fields.
            return tabPosition == that.tabPosition &&
                    (tabLegacyId != null ? tabLegacyId.equals(that.tabLegacyId) : that.tabLegacyId == null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tabPosition);
            dest.writeString(tabLegacyId);
        }
    }

    /**
     * A postprocessing effect inside a tab. Effect position 0 is the original (no effect),
     * effectLegacyId "none".
     */
    public static class PostprocessingPosition extends PostprocessingTabPosition {
        public static final Parcelable.ClassLoaderCreator<PostprocessingPosition> CREATOR = new ClassLoaderCreator<PostprocessingPosition>() {
            @Override
            public PostprocessingPosition createFromParcel(Parcel source, ClassLoader classLoader) {
                return new PostprocessingPosition(source, classLoader);
            }

            @Override
            public PostprocessingPosition createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public PostprocessingPosition[] newArray(int size) {
                return new PostprocessingPosition[size];
            }
        };
        public final int effectPosition;
        public final String effectLegacyId;
        /**
         * Parcelled with the position, but not used by equals or toString.
         */
        public final TemplateModel templateModel;

        /**
         * The original (effect 0) shown in the given tab.
         */
        public PostprocessingPosition(int tabPosition, String tabLegacyId) {
            // Uses effect 0, "none" and no template, matching the initial value in ResultInfo.
            this(tabPosition, tabLegacyId, 0, "none", null);
        }

        public PostprocessingPosition(int tabPosition, String tabLegacyId, int effectPosition,
                                      String effectLegacyId, TemplateModel templateModel) {
            super(tabPosition, tabLegacyId);
            this.effectPosition = effectPosition;
            this.effectLegacyId = effectLegacyId;
            this.templateModel = templateModel;
        }

        private PostprocessingPosition(Parcel parcel, ClassLoader classLoader) {
            // Same order as writeToParcel: the tab part first.
            super(parcel.readInt(), parcel.readString());
            effectPosition = parcel.readInt();
            effectLegacyId = parcel.readString();
            // The class loader passed in is used here to rebuild the template.
            templateModel = parcel.readParcelable(classLoader);
        }

        @Override
        public String toString() {
            return "PostprocessingPosition{" +
                    "tabPosition=" + tabPosition +
                    ", tabLegacyId=" + tabLegacyId +
                    ", effectPosition=" + effectPosition +
                    ", effectLegacyId=" + effectLegacyId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already required the same runtime class, so the cast holds. The
            // template is not compared.
            if (!super.equals(o)) return false;
            PostprocessingPosition that = (PostprocessingPosition) o;
            return effectPosition == that.effectPosition &&
                    (effectLegacyId != null ? effectLegacyId.equals(that.effectLegacyId) : that.effectLegacyId == null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Tab part first, matching the super call in the parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeInt(effectPosition);
            dest.writeString(effectLegacyId);
            dest.writeParcelable(templateModel, flags);
        }
    }
}
