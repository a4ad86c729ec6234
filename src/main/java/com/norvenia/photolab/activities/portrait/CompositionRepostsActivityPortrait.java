package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionRepostsActivity;

/**
 * CompositionRepostsActivity held in portrait orientation: the manifest locks it, and CompositionRepostsActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionRepostsActivityPortrait extends CompositionRepostsActivity {
}
