package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CropNRotateActivity;

/**
 * CropNRotateActivity held in portrait orientation: the manifest locks it, and CropNRotateActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CropNRotateActivityPortrait extends CropNRotateActivity {
}
