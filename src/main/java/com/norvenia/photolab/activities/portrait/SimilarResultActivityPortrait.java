package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.SimilarResultActivity;

/**
 * SimilarResultActivity held in portrait orientation: the manifest locks it, and SimilarResultActivity.createIntent picks it
 * where the device should not rotate.
 */
public class SimilarResultActivityPortrait extends SimilarResultActivity {
}
