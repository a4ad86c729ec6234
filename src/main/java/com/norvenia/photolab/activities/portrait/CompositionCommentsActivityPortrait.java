package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionCommentsActivity;

/**
 * CompositionCommentsActivity held in portrait orientation: the manifest locks it, and CompositionCommentsActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionCommentsActivityPortrait extends CompositionCommentsActivity {
}
