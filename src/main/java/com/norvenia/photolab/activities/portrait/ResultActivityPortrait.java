package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ResultActivity;

/**
 * ResultActivity held in portrait orientation: the manifest locks it, and ResultActivity.createIntent picks it
 * where the device should not rotate.
 */
public class ResultActivityPortrait extends ResultActivity {
}
