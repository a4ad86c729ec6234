package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionLoginActivity;

/**
 * CompositionLoginActivity held in portrait orientation: the manifest locks it, and CompositionLoginActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionLoginActivityPortrait extends CompositionLoginActivity {
}
