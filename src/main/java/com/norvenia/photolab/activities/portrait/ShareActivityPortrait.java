package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ShareActivity;

/**
 * ShareActivity held in portrait orientation: the manifest locks it, and ShareActivity.createIntent picks it
 * where the device should not rotate.
 */
public class ShareActivityPortrait extends ShareActivity {
}
