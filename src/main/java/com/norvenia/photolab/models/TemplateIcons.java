/*
 * Reports which detection, sound and sky-changer features a template uses; hasAnyAnimalDetection
 * is true when any of the three animal checks is true.
 */
package com.norvenia.photolab.models;

public interface TemplateIcons {
    boolean hasFaceDetection();

    boolean hasFigureDetection();

    boolean hasClothesDetection();

    boolean hasSound();

    boolean hasAnimalDetection();

    boolean hasCatDetection();

    boolean hasDogDetection();

    default boolean hasAnyAnimalDetection() {
        return hasAnimalDetection() || hasCatDetection() || hasDogDetection();
    }

    boolean isSkyChanger();
}
