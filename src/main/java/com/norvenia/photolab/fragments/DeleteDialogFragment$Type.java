package com.norvenia.photolab.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.aiportraits.R;

/**
 * Kinds of deletion, each with its prompt text. Parceled by ordinal, so reordering or inserting
 * constants changes how stored values read back.
 */
public enum DeleteDialogFragment$Type implements Parcelable {
        COMBO(R.string.mixes_delete_ask),
        DESCRIPTION(R.string.comments_delete_title),
        CONSTRUCTOR_STEP(R.string.constructor_remove_effect_alert),
        CONSTRUCTOR_VARIANT(R.string.constructor_remove_photo_alert);

        public static final String EXTRA = DeleteDialogFragment$Type.class.getName();
        public static final Parcelable.ClassLoaderCreator<DeleteDialogFragment$Type> CREATOR = new DeleteDialogFragment$Type$1();
        final int messageResId;

        DeleteDialogFragment$Type(int resId) {
            this.messageResId = resId;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Must stay in step with readType in the creator, which reads this single int.
            dest.writeInt(this.ordinal());
        }
    }
