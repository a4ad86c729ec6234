/*
 * Produces a method with a type=<type>; parameter; the animated flag switches the name to
 * animated_caricature and stops XmlBuilder from adding a WhiteMark.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.Locale;

public class Caricature extends AnimationAvailableMethod {

    private final String type;

    public Caricature(String type, boolean animated) {
        super(animated);
        this.type = type;
    }

    @Override
    protected final String getParams() {
        return String.format(Locale.US, "type=%s;", type);
    }

    @Override
    protected final String getName() {
        return animated ? "animated_caricature" : "caricature";
    }
}
