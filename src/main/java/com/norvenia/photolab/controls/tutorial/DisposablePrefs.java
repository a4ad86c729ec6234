/*
 * Keeps one-shot flags in the "firstrun" shared preferences: a key reads true until setFlag writes
 * false, applied asynchronously.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;

class DisposablePrefs {

    static boolean getFlag(Context context, String key) {
        return context.getSharedPreferences("firstrun", 0).getBoolean(key, true);
    }

    static void setFlag(Context context, String key) {
        context.getSharedPreferences("firstrun", 0).edit().putBoolean(key, false).apply();
    }
}
