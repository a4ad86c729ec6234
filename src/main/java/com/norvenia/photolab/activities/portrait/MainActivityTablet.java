package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.MainActivity;

/**
 * The home screen on tablets: MainActivity.createIntent forwards here when the device is not a phone, and
 * MainActivity checks for this class to lay itself out for the larger screen.
 */
public class MainActivityTablet extends MainActivity {
}
