package com.norvenia.stickers.models;

/**
 * A drawable whose look is tuned by one value, e.g. the blur of a background.
 */
public interface Adjustable {
    void setValue(float value);
}
