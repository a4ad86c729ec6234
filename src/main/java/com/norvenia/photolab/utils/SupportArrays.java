/*
 * Copies an array into a new array of a requested array type, truncating it or padding with nulls
 * to newLength.
 */
package com.norvenia.photolab.utils;

import java.lang.reflect.Array;

public class SupportArrays {
    @SuppressWarnings({"unchecked", "SuspiciousSystemArraycopy", "TypeParameterHidesVisibleType"})
    public static  <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        // Object[] is built directly; other types go through reflection.
        T[] copy = ((Object)newType == (Object)Object[].class)
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

}
