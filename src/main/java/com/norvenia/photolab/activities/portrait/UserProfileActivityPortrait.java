package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.UserProfileActivity;

/**
 * UserProfileActivity held in portrait orientation: the manifest locks it, and UserProfileActivity.createIntent picks it
 * where the device should not rotate.
 */
public class UserProfileActivityPortrait extends UserProfileActivity {
}
