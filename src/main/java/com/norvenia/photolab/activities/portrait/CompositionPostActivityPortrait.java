package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionPostActivity;

/**
 * CompositionPostActivity held in portrait orientation: the manifest locks it, and CompositionPostActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionPostActivityPortrait extends CompositionPostActivity {
}
