/*
 * Rebuilds CompositionAPI.SocialItem objects from a Parcel through SocialItem's Parcel
 * constructor, and allocates SocialItem arrays of the requested size for Android's unparceling.
 */
package com.norvenia.photolab.client;

import android.os.Parcel;
import android.os.Parcelable;

final class CompositionAPI$SocialItem$1
        implements Parcelable.Creator<CompositionAPI.SocialItem>
{
    @Override
    public final CompositionAPI.SocialItem createFromParcel(Parcel parcel)
    {
        return new CompositionAPI.SocialItem(parcel);
    }

    @Override
    public final CompositionAPI.SocialItem[] newArray(int i)
    {
        return new CompositionAPI.SocialItem[i];
    }
}
