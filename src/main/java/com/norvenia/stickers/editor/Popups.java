/*
 * Drives a floating action menu around the plus control, plus an undo snackbar. Up to three
 * buttons and labels are bound, in order, to the items of a menu resource. inflateMenu must
 * therefore run before show() or hide(), which only touch as many slots as there are items.
 * Opening animates the plus icon, shows the buttons and posts the label reveal. Visibility of
 * label 0 then serves as the open state. Button clicks go through one shared listener, which maps
 * the button back to its menu item. showUndo replaces any earlier undo offer with a new snackbar
 * that can restore a removed sticker.
 */
package com.norvenia.stickers.editor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.controls.UndoPopup$1;

import java.util.ArrayList;
import com.norvenia.stickers.R.id;

public class Popups {

    private PopupWindow popupWindow;
    /**
     * Holds only the visible items after setMenu; a null menu counts as zero items.
     */
    Menu menu;
    FloatingActionButton[] actionButtons;
    TextView[] actionLabels;
    /**
     * Never attached to a layout. It is handed to the action listener so the listener sees the
     * chosen menu item's id.
     */
    View anchorView;
    public final StickersImageView collageView;
    public final PlusControl plusControl;
    /**
     * Set only by show() and hide(), and show() copies its argument into it.
     */
    public boolean showing;
    final Context context;
    public final View parentView;
    public UndoPopup undoPopup;

    public Popups(Context context, View view, final View.OnClickListener actionClickListener) {
        this.context = context;
        this.parentView = view;
        anchorView = new View(this.context);

        this.collageView = view.findViewById(R.id.collageView);
        this.plusControl = view.findViewById(R.id.add);

        // Fixed at three slots. Menu items past the third get no button.
        actionButtons = new FloatingActionButton[3];
        actionLabels = new TextView[3];
        actionButtons[0] = view.findViewById(R.id.add_action1);
        actionLabels[0] = view.findViewById(R.id.add_action1_label);
        actionButtons[1] = view.findViewById(R.id.add_action2);
        actionLabels[1] = view.findViewById(R.id.add_action2_label);
        actionButtons[2] = view.findViewById(R.id.add_action3);
        actionLabels[2] = view.findViewById(R.id.add_action3_label);

        // One listener serves all three buttons and tells them apart by object identity.
        View.OnClickListener clickListener = new Popups$1(this, actionClickListener);
        for(FloatingActionButton actionButton : actionButtons) {
            actionButton.setOnClickListener(clickListener);
        }
    }

    final int getItemCount() {
        return menu != null ? menu.size() : 0;
    }

    public final void inflateMenu(int menuResId) {
        MenuInflater inflater = new MenuInflater(context);
        // The PopupMenu only supplies an empty Menu to inflate into; it has no anchor and is never
        // shown.
        PopupMenu popupMenu = new PopupMenu(context, null);
        Menu menu = popupMenu.getMenu();
        inflater.inflate(menuResId, menu);
        setMenu(menu);
    }

    private void setMenu(Menu menu) {
        this.menu = menu;

        // Ids are collected first and removed afterwards, so removal does not shift indices during
        // the scan. Example: items A, hidden B, C become A, C. Slot 0 gets A, slot 1 gets C, and
        // slot 2 is set GONE.
        ArrayList<Integer> itemsToRemove = new ArrayList<Integer>();
        for(int i = 0; i < menu.size(); i++) {
            if(!menu.getItem(i).isVisible()) {
                itemsToRemove.add(menu.getItem(i).getItemId());
            }
        }
        for(Integer i : itemsToRemove) {
            this.menu.removeItem(i);
        }

        for(int i = 0; i < actionButtons.length; i++) {
            FloatingActionButton button = actionButtons[i];
            TextView label = actionLabels[i];
            // Slots beyond the remaining item count are hidden along with their labels.
            if(i < menu.size()) {
                MenuItem item = menu.getItem(i);
                button.setImageDrawable(item.getIcon());
                label.setText(item.getTitle());
            } else {
                button.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
        }
    }

    public final void dismiss() {
        // The field is cleared before dismissing, so a repeat call finds null and returns.
        PopupWindow popupWindow = this.popupWindow;
        this.popupWindow = null;
        if(popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

    /**
     * Label 0 works as the open flag: hide() sets it GONE, and Popups$4 sets it VISIBLE one posted
     * frame after show().
     */
    public final boolean isShown() {
        return actionLabels[0].getVisibility() == View.VISIBLE;
    }

    public final void hide() {
        showing = false;
        // Hiding runs the plus icon level from 8750 to 10000, and show() runs the reverse, each
        // over 200 ms.
        animateIcon(8750, 10000);

        // With a two-item menu this loops twice, leaving the third slot untouched.
        for(int i = 0; i < Math.min(actionButtons.length, getItemCount()); i++) {
            actionButtons[i].hide();
            actionLabels[i].setVisibility(View.GONE);
        }
    }

    @SuppressLint("RtlHardcoded")
    public final void show(boolean inDelay) {
        // Returns before touching showing or any view when either reference is null.
        if(context == null || plusControl == null) {
            return;
        }

        // showing takes the inDelay argument, not true, so show(false) opens the buttons while
        // leaving showing false.
        this.showing = inDelay;

        animateIcon(10000, 8750);

        for(int i = 0; i < Math.min(actionButtons.length, getItemCount()); i++) {
            actionButtons[i].show();
        }

        // Labels appear on a later frame, so isShown() stays false until the posted task runs.
        parentView.post(new Popups$4(this));
    }

    private void animateIcon(int from, int to) {
        // A new 200 ms animator is made on each call, and Popups$5 applies every step to the plus
        // control.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(new Popups$5(this));
        animator.start();
    }

    public final void showUndo(final Bundle bundle) {
        // Created lazily on the first undo and reused afterwards, anchored to the collage view.
        if(undoPopup == null) {
            undoPopup = new UndoPopup(collageView);
        }

        // The bundle's "text" string fills the undo_cap message; a null bundle or a missing key
        // gives an empty string.
        String text = bundle != null ? bundle.getString("text") : null;
        if(text == null) {
            text = "";
        }

        UndoPopup popup = this.undoPopup;
        Popups$6 undoable = new Popups$6(this, bundle, bundle);
        // The old undoable is cleared and any old snackbar dismissed before the new one is built,
        // so only the latest removal can be undone.
        popup.undoable = null;
        popup.dismissSnackbar();
        popup.snackbar = Snackbar.make(popup.container, popup.container.getResources().getString(R.string.undo_cap, text), Snackbar.LENGTH_LONG)
                .addCallback(new UndoPopup$1(popup))
                .setAction(R.string.undo, popup.undoHandler)
                .setActionTextColor(popup.container.getResources().getColor(R.color.stckr_accent));
        popup.undoable = undoable;
        if(popup.undoable != null) {
            // Records the show time in milliseconds just before the snackbar appears.
            popup.shownAt = System.currentTimeMillis();
            popup.snackbar.show();
        }
    }

    /**
     * Does nothing until showUndo has created the popup.
     */
    public final void dismissUndo() {
        if(undoPopup != null) {
            undoPopup.clearUndo();
        }
    }

}
