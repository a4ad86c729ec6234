package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebPhotoChooserActivity;

/**
 * WebPhotoChooserActivity held in portrait orientation: the manifest locks it, and WebPhotoChooserActivity.createIntent picks it
 * where the device should not rotate.
 */
public class WebPhotoChooserActivityPortrait extends WebPhotoChooserActivity {
}
