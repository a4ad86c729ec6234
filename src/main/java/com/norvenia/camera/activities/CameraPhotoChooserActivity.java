package com.norvenia.camera.activities;

import com.norvenia.photolab.activities.ToolbarActivity;

/**
 * Declares no members of its own; everything comes from ToolbarActivity.
 */
public abstract class CameraPhotoChooserActivity extends ToolbarActivity {
}
