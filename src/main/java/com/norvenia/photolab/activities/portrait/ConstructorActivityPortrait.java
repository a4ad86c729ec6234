package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ConstructorActivity;

/**
 * ConstructorActivity held in portrait orientation: the manifest locks it, and ConstructorActivity.createIntent picks it
 * where the device should not rotate.
 */
public class ConstructorActivityPortrait extends ConstructorActivity {
}
