package com.norvenia.photolab.client;

/**
 * Single-field holder. The constructor stores the description as given, null included.
 */
public class CompositionAPI$DescriptionHolder {

    public String description;

    public CompositionAPI$DescriptionHolder(String description) {
        this.description = description;
    }
}
