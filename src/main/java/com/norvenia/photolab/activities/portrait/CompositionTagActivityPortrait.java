package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionTagActivity;

/**
 * CompositionTagActivity held in portrait orientation: the manifest locks it, and CompositionTagActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionTagActivityPortrait extends CompositionTagActivity {
}
