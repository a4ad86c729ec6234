/*
 * Shows a non-focusable PopupWindow just below the line that holds the cursor of an EditText, so
 * typing stays in the field. show works out window coordinates from the field's window position,
 * padding, scroll and text layout. If the popup is already showing, show moves and resizes it;
 * otherwise it opens it against the anchor view. dismiss only acts while the popup is showing.
 */
package com.norvenia.photolab.utils.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * The popup window under the line that holds the cursor.
 */
public class AutocompletePopup {
    public final PopupWindow popupWindow;
    private final EditText source;
    private final View anchorView;
    /**
     * Scratch buffer that getLocationInWindow refills on every show call; it is reused across
     * calls.
     */
    private final int[] location = new int[2];

    AutocompletePopup(EditText source, View anchorView, View content, Drawable background) {
        this.source = source;
        // Without an anchor view, the popup is opened against the source field itself.
        this.anchorView = anchorView != null ? anchorView : source;
        // Not focusable, so typing goes on in the source while the popup is shown.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Shows the popup, or moves it when shown, below the cursor line of the source.
     */
    void show(AutocompletePresenter.PopupDimensions dimensions) {
        int x = 0;
        int y = 0;
        source.getLocationInWindow(location);
        final Layout layout = source.getLayout();
        final int cursor = source.getSelectionEnd();
        // Layout is null before the field has been laid out, and the selection end is -1 with no
        // selection. In both cases the popup drops to just below the whole field, at its left
        // edge.
        if (layout != null && cursor >= 0) {
            final int line = layout.getLineForOffset(cursor);
            // Layout offsets are in text coordinates, so scroll is subtracted. For example, field
            // x 10, padding 16, cursor offset 120 and scroll 0 give x = 146.
            x = location[0] + source.getTotalPaddingLeft() + (int) layout.getPrimaryHorizontal(cursor) - source.getScrollX();
            y = location[1] + source.getTotalPaddingTop() + layout.getLineBottom(line) - source.getScrollY();
        } else {
            x = location[0];
            y = location[1] + source.getHeight();
        }
        // The size is set before showAtLocation so a first show opens at this size.
        popupWindow.setWidth(dimensions.width);
        popupWindow.setHeight(dimensions.height);
        // A popup that is already showing is moved with update, not shown a second time.
        if (popupWindow.isShowing()) {
            popupWindow.update(x, y, dimensions.width, dimensions.height);
        } else {
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.START, x, y);
        }
    }

    void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
