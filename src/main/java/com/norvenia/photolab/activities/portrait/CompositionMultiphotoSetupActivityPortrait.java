package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionMultiphotoSetupActivity;

/**
 * CompositionMultiphotoSetupActivity held in portrait orientation: the manifest locks it, and CompositionMultiphotoSetupActivity.createIntent picks it
 * where the device should not rotate.
 */
public class CompositionMultiphotoSetupActivityPortrait extends CompositionMultiphotoSetupActivity {
}
