/*
 * Recreates a DeleteDialogFragment.Type from a parcel by reading the int written by writeToParcel
 * and indexing values() with it. The constants' ordinal order is therefore the parcel format, and
 * an out-of-range int throws.
 */
package com.norvenia.photolab.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class DeleteDialogFragment$Type$1 implements Parcelable.ClassLoaderCreator<DeleteDialogFragment.Type> {
    @Override
    public final DeleteDialogFragment.Type createFromParcel(Parcel source, ClassLoader loader) {
        return readType(source);
    }

    private static DeleteDialogFragment.Type readType(Parcel source) {
        return DeleteDialogFragment.Type.values()[source.readInt()];
    }

    @Override
    public final DeleteDialogFragment.Type[] newArray(int size) {
        return new DeleteDialogFragment.Type[size];
    }

    @Override
    public final DeleteDialogFragment.Type createFromParcel(Parcel source) {
        return readType(source);
    }
}
