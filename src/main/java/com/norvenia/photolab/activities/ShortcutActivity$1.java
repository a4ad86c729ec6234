/*
 * Timeout callback: if the activity is alive and cancelTask() still finds a running load task, it
 * opens the main screen and finishes.
 */
package com.norvenia.photolab.activities;

class ShortcutActivity$1 implements Runnable {

    final ShortcutActivity activity;

    ShortcutActivity$1(ShortcutActivity shortcutActivity) {
        activity = shortcutActivity;
    }

    @Override
    public void run() {
        String tag = ShortcutActivity.TAG;
        if (!activity.isFinishedOrDestroyed() && activity.cancelTask()) {
            activity.openMainScreen();
            activity.finish();
        }
    }
}
