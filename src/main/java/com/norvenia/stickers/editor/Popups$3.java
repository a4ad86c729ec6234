/*
 * Posted task that closes an open popup and passes a long click on to the plus control.
 */
package com.norvenia.stickers.editor;

public class Popups$3 implements Runnable {
    final Popups this$0;

    public Popups$3(Popups popups) {
        this.this$0 = popups;
    }

    public void run() {
        // Runs only when label 0 is visible, so a closed popup is left alone.
        if(this.this$0.isShown()) {
            this.this$0.hide();
            this.this$0.plusControl.performLongClick();
        }
    }
}
