/*
 * Pairs a user id with a Kind of list (activity, followers or following) and carries both through
 * a Parcel. isMe tests for the ME_ID sentinel, and toString gives a lowercase label for the kind.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {

    public static final String EXTRA = "user_action";
    public static final int ME_ID = -2;

    public enum Kind {
        ACTIVITY,
        FOLLOWERS,
        FOLLOWING
    }

    public final Kind kind;
    public final int userId;

    public boolean isMe() {
        return this.userId == ME_ID;
    }

    public UserInfo(Kind kind, int userId) {
        this.kind = kind;
        this.userId = userId;
    }

    @Override
    public String toString() {
        // A null kind and any unmatched case both produce "unknown".
        Kind kind = this.kind;
        if(kind == null)
            return "unknown";

        switch (kind){
            case ACTIVITY:
                return "activity";
            case FOLLOWERS:
                return "followers";
            case FOLLOWING:
                return "following";
            default:
                return "unknown";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the kind as its ordinal, with -1 for null, so reordering Kind constants changes
        // what an existing parcel decodes to.
        dest.writeInt(this.kind == null ? -1 : this.kind.ordinal());
        dest.writeInt(this.userId);
    }

    protected UserInfo(Parcel in) {
        int tmpKind = in.readInt();
        // Restores -1 as null; any other value indexes Kind.values() directly.
        this.kind = tmpKind == -1 ? null : Kind.values()[tmpKind];
        this.userId = in.readInt();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
