package com.norvenia.photolab.models;

/**
 * A mutable int holder, so a method can update a counter owned by its caller.
 */
public class ModifiableInt {
    public int value;

    public ModifiableInt(int value) {
        this.value = value;
    }
}
