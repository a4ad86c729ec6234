/*
 * Extends a composition step with a fixed integer id and an active flag that can be changed, and
 * keeps both when the step is parceled. Steps built from an existing step start active, and
 * restored steps take the flag from the parcel.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ConstructorStep extends CompositionStep {

    public static final Parcelable.ClassLoaderCreator<ConstructorStep> CREATOR = new Parcelable.ClassLoaderCreator<ConstructorStep>() {
        @Override
        public ConstructorStep createFromParcel(Parcel source, ClassLoader loader) {
            return new ConstructorStep(source, loader);
        }

        @Override
        public ConstructorStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorStep[] newArray(int size) {
            return new ConstructorStep[size];
        }
    };
    public final int uniqueId;
    private boolean isActive;

    /**
     * Copies the given step, passing the step's own contents to the parent constructor, then
     * attaches the id.
     */
    public ConstructorStep(CompositionStep step, int uniqueId) {
        super(step, step.contents);
        this.uniqueId = uniqueId;
        isActive = true;
    }

    private ConstructorStep(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        this.uniqueId = in.readInt();
        // Reads in the same order writeToParcel writes: the parent fields first, then the id, then
        // the flag stored as 1 or 0.
        isActive = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uniqueId);
        dest.writeInt(isActive ? 1 : 0);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }
}
