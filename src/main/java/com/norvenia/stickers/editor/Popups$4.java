/*
 * Task that show() posts to the parent view, revealing the labels of the buttons in use.
 */
package com.norvenia.stickers.editor;

import android.view.View;

class Popups$4 implements Runnable {
    final Popups this$0;

    Popups$4(Popups popups) {

        this.this$0 = popups;
    }

    public void run() {
        // Bounded by both the label count and the menu size, so unused slots stay hidden.
        for(int i = 0; i < Math.min(this.this$0.actionLabels.length, this.this$0.getItemCount()); i++)
            this.this$0.actionLabels[i].setVisibility(View.VISIBLE);

    }
}
