/*
 * Returns a new Intent that carries no action, component or extras.
 */
package com.norvenia.kbd.activities;

import android.content.Intent;

public class KbdResultActivity {
    public static Intent createIntent() {
        return new Intent();
    }
}
