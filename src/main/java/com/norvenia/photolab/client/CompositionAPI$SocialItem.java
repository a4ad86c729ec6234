package com.norvenia.photolab.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Social profile reference. Only the copy and Parcel constructors set a type, and the public one
 * leaves it null.
 */
public class CompositionAPI$SocialItem implements Parcelable {
    public static final Parcelable.Creator<CompositionAPI$SocialItem> CREATOR = new CompositionAPI$SocialItem$1();
    public static final String EXTRA = "user_social_item";
    public String fullname;
    public String id;
    public String profileUrl;
    public String username;
    private final CompositionAPI$SocialItem$Type innerType;

    public CompositionAPI$SocialItem$Type getType()
    {
        return innerType;
    }

    public CompositionAPI$SocialItem()
    {
        innerType = null;
    }

    protected CompositionAPI$SocialItem(Parcel parcel)
    {
        // -1 stands for a null type. Fields are read in writeToParcel's order: type, id, username,
        // fullname, profileUrl.
        int typeOrdinal = parcel.readInt();
        // An ordinal outside the enum range throws.
        innerType = typeOrdinal == -1 ? null : CompositionAPI$SocialItem$Type.values()[typeOrdinal];
        id = parcel.readString();
        username = parcel.readString();
        fullname = parcel.readString();
        profileUrl = parcel.readString();
    }

    /**
     * Copies the four string fields and sets the given type. The item's own type is ignored.
     */
    protected CompositionAPI$SocialItem(CompositionAPI$SocialItem item, CompositionAPI$SocialItem$Type type)
    {
        innerType = type;
        id = item.id;
        username = item.username;
        fullname = item.fullname;
        profileUrl = item.profileUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(innerType != null ? innerType.ordinal() : -1);
        parcel.writeString(id);
        parcel.writeString(username);
        parcel.writeString(fullname);
        parcel.writeString(profileUrl);
    }

}
