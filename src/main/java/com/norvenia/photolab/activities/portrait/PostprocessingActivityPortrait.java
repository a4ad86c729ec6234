package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.PostprocessingActivity;

/**
 * PostprocessingActivity held in portrait orientation: the manifest locks it, and PostprocessingActivity.createIntent picks it
 * where the device should not rotate.
 */
public class PostprocessingActivityPortrait extends PostprocessingActivity {
}
