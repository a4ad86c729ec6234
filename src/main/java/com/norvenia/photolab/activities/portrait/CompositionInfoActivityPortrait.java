package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionInfoActivity;

/**
 * CompositionInfoActivity held in portrait orientation: the manifest locks it, and CompositionInfoActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionInfoActivityPortrait extends CompositionInfoActivity {
}
