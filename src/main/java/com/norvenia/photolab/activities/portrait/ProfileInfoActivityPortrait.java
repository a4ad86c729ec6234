package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ProfileInfoActivity;

/**
 * ProfileInfoActivity held in portrait orientation: the manifest locks it, and ProfileInfoActivity.createIntent picks it
 * where the device should not rotate.
 */
public class ProfileInfoActivityPortrait extends ProfileInfoActivity {
}
