/*
 * Routes a click on one of the popup's action buttons to the caller's listener and then closes the
 * popup. The clicked button's position picks the menu item at that index. If that item exists, the
 * listener receives the shared anchor view carrying that item's id instead of the button.
 * Otherwise it receives the button itself.
 */
package com.norvenia.stickers.editor;

import android.view.MenuItem;
import android.view.View;

import com.norvenia.stickers.utils.Utils;

class Popups$1 implements View.OnClickListener {
    final Popups this$0;
    final View.OnClickListener val$actionClickListener;

    Popups$1(Popups popups, View.OnClickListener onclicklistener) {

        this.this$0 = popups;
        this.val$actionClickListener = onclicklistener;
    }

    /**
     * Example: a click on the second button with a two-item menu sets the anchor's id to item 1's
     * id. The listener sees that id and not the button's id.
     */
    public void onClick(View view) {
        int i;
        if(Utils.isRepeatedClick(view))
            return;
        i = 0;
        do {
            if(i >= this.this$0.actionButtons.length)
                break;
            if(this.this$0.actionButtons[i] == view) {
                if(this.this$0.menu != null && i < this.this$0.menu.size()) {
                    MenuItem menuitem = this.this$0.menu.getItem(i);
                    if(menuitem != null) {
                        this.this$0.anchorView.setId(menuitem.getItemId());
                        view = this.this$0.anchorView;
                    }
                }
                break;
            }
            i++;
        } while (true);
        val$actionClickListener.onClick(view);
        this.this$0.hide();
    }
}
