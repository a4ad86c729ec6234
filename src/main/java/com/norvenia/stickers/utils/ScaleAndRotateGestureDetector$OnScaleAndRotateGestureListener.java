package com.norvenia.stickers.utils;

public interface ScaleAndRotateGestureDetector$OnScaleAndRotateGestureListener {

    boolean onGestureUpdate(IBCScaleAndRotateGestureDetector IBCScaleAndRotateGestureDetector);

    /**
     * The returned value becomes isInProgress; false keeps the detector idle.
     */
    boolean onGestureBegin(IBCScaleAndRotateGestureDetector IBCScaleAndRotateGestureDetector);

}
