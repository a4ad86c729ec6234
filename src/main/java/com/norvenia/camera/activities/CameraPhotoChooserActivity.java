package com.norvenia.camera.activities;

import com.norvenia.photolab.activities.ToolbarActivity;

/**
 * Base of the photo choosers that add a camera; the rest comes from ToolbarActivity.
 */
public abstract class CameraPhotoChooserActivity extends ToolbarActivity {

    /**
     * Reports the photo the user picked; isFaceDetected tells whether a face was found on it.
     */
    public abstract void trackPhotoSelection(boolean isFaceDetected);
}
