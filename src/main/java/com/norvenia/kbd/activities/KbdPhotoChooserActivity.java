/*
 * Reports the keyboard chooser as unsupported and hands out new Intents with no action, component
 * or extras.
 */
package com.norvenia.kbd.activities;

import android.content.Intent;

public class KbdPhotoChooserActivity {
    public static boolean isSupported() {
        return false;
    }

    public static Intent createIntent() {
        return new Intent();
    }

    public static Intent createOtherIntent() {
        return new Intent();
    }
}
