package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebShareActivity;

/**
 * WebShareActivity held in portrait orientation: the manifest locks it, and WebShareActivity.createIntent picks it
 * where the device should not rotate.
 */
public class WebShareActivityPortrait extends WebShareActivity {
}
