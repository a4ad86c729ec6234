package com.norvenia.stickers.editor;

import android.app.Activity;

import com.norvenia.stickers.utils.Utils;

public class Popups$2 implements Runnable {
    final Popups this$0;
    final Activity val$activity;
    public Popups$2(Popups popups, Activity activity) {

        this.this$0 = popups;
        this.val$activity = activity;
    }

    public void run() {
        // Skipped once the activity is finished. Anything show() throws is printed and swallowed
        // instead of escaping the runnable.
        if(!Utils.isActivityDead(this.val$activity))
            try {
                this.this$0.show(false);
                return;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
    }
}
