/*
 * Records which slot indices are fixed as bits in a single int. The int is built with create,
 * changed with setFixed, and queried for one index or for all of the first count slots. That int
 * is the whole parcel state.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;

public class Fixed implements Parcelable {

    public static final String EXTRA = Fixed.class.getName();

    private static final int NONE_FIXED = 0;

    /**
     * Index that is skipped when building the flags.
     */
    public static final int NONE_IDX = -1;

    private int flags;

    Fixed(int flags) {
        this.flags = flags;
    }

    public static Fixed create(int ... idxs) {
        int flags = 0;
        if (!Utils.isEmpty(idxs)) {
            for (int idx : idxs) {
                if(idx == NONE_IDX) continue;
                // Index n sets bit n, so create(0, 2) gives flags 5. Java uses only the low five
                // bits of the shift, so index 32 lands on bit 0.
                flags |= 1 << idx;
            }
        }
        return new Fixed(flags);
    }

    public static boolean isFixed(Fixed fixed, int idx) {
        // A null Fixed counts as not fixed for every index.
        return fixed != null && ((fixed.flags & (1 << idx)) == (1 << idx));
    }

    public boolean isFixed(int idx) {
        return (flags & (1 << idx)) == (1 << idx);
    }

    public boolean isNoneFixed() {
        return flags == NONE_FIXED;
    }

    public boolean isFixedAll(int count) {
        // A count of zero or less checks nothing and returns true.
        for (int i = 0; count > 0 && i < count; i++) {
            if (!isFixed(i)) return false;
        }
        return true;
    }

    public void setFixed(int idx, boolean fixed) {
        this.flags = fixed ? (this.flags | (1 << idx)) : (this.flags & ~(1 << idx));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
    }

    public static final ClassLoaderCreator<Fixed> CREATOR = new FixedCreator();
}
