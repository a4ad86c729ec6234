package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionEditActivity;

/**
 * CompositionEditActivity held in portrait orientation: the manifest locks it, and CompositionEditActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionEditActivityPortrait extends CompositionEditActivity {
}
