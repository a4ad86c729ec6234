package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.FbFriendsActivity;

/**
 * FbFriendsActivity held in portrait orientation: the manifest locks it, and FbFriendsActivity.createIntent picks it
 * where the device should not rotate.
 */
public class FbFriendsActivityPortrait extends FbFriendsActivity {
}
