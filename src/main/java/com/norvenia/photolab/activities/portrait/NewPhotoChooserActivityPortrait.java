package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;

/**
 * NewPhotoChooserActivity held in portrait orientation: the manifest locks it, and NewPhotoChooserActivity.createIntent picks it
 * where the device should not rotate.
 */
public class NewPhotoChooserActivityPortrait extends NewPhotoChooserActivity {
}
