/*
 * Method with an animated flag that XmlBuilder checks before chaining a WhiteMark.
 */
package com.norvenia.photo.opeapi.methods;

abstract public class AnimationAvailableMethod extends BaseMethod {

    public final boolean animated;

    protected AnimationAvailableMethod(boolean animated) {
        this.animated = animated;
    }
}
