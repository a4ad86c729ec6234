package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionEffectActivity;

/**
 * CompositionEffectActivity held in portrait orientation: the manifest locks it, and CompositionEffectActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionEffectActivityPortrait extends CompositionEffectActivity {
}
