package com.norvenia.stickers.utils;

/**
 * The values a scale-and-rotate gesture reports on each step.
 */
public interface IBCScaleAndRotateGestureDetector {
    float getFocusX();

    float getFocusY();

    /**
     * Degrees turned since the previous step.
     */
    double getRotation();

    /**
     * Span now over span at the previous step.
     */
    float getScaleFactor();
}
