/*
 * Edit panel for the focused sticker, with rotate, opacity, reset and two flip buttons that all
 * share one click listener. It keeps two modes. Perspective lives on the sticker as rotateMode.
 * Opacity lives on the panel as opacityActive plus a picker placed in popupContainer. Both modes
 * are written to the saved state and reapplied when the view is rebuilt. Button checked states are
 * refreshed from these values, not tracked separately.
 */
package com.norvenia.stickers.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;

public class Sticker extends EditPanel {

    private ImageView rotateButton;
    private ImageView opacityButton;
    /**
     * Holds the opacity picker while it is open; the click handler empties it on close.
     */
    ViewGroup popupContainer;
    OpacityPicker opacityPicker;
    /**
     * Mirrors whether the picker is open; updateOpacityButton copies it to the opacity button.
     */
    boolean opacityActive;

    @Override
    public final int getTitleRes() {
        return R.string.edit_panel_edit_sticker;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.stckr_edit_panel_edit_sticker;
    }

    @Override
    public final void onPanelHidden() {
        // Re-reads the focused sticker, so the rotate button and picker alpha match it.
        updatePerspectiveButton();
        updateOpacity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.popupContainer = view.findViewById(R.id.popup);
        this.rotateButton = view.findViewById(R.id.button_3d_rotate);
        this.opacityButton = view.findViewById(R.id.button_opacity);

        this.rotateButton.setOnClickListener(clickListener);
        this.opacityButton.setOnClickListener(clickListener);

        view.findViewById(R.id.button_reset).setOnClickListener(clickListener);
        view.findViewById(R.id.button_flip_vertical).setOnClickListener(clickListener);
        view.findViewById(R.id.button_flip_horizontal).setOnClickListener(clickListener);

        tintIcon(rotateButton);
        tintIcon(opacityButton);
        tintIcon(view.findViewById(R.id.button_reset));
        tintIcon(view.findViewById(R.id.button_flip_vertical));
        tintIcon(view.findViewById(R.id.button_flip_horizontal));

        // Opacity is restored first, and perspective only when opacity was not active, keeping the
        // two modes exclusive.
        opacityActive = savedInstanceState != null && savedInstanceState.getBoolean("opacity_active");
        if(opacityActive) {
            enableOpacity();
        } else if(savedInstanceState != null && savedInstanceState.getBoolean("in_perspective")) {
            setPerspective(true);
        }
        // Runs even after a restore so the rotate button reflects the sticker's actual rotateMode.
        updatePerspectiveButton();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(opacityActive) {
            outState.putBoolean("opacity_active", true);
        }
        // Read from the focused sticker, so the saved flag follows the sticker, not the button.
        if(isPerspective()) {
            outState.putBoolean("in_perspective", true);
        }
    }

    private void updateOpacity() {
        if(!opacityActive || opacityPicker == null) {
            return;
        }
        StickerDrawable sticker = getFocusedSticker();
        // Missing or non-image stickers show the picker at 255.
        int alpha = 255;
        if(sticker instanceof ImageStickerDrawable) {
            alpha = ((ImageStickerDrawable) sticker).getImageAlpha();
        }
        opacityPicker.setAlpha(alpha);
    }

    final void enableOpacity() {
        // Without a focused sticker nothing changes, not even opacityActive.
        if(getFocusedSticker() == null) {
            return;
        }
        opacityActive = true;
        // A new picker is made on each call; its changes go to the sticker through Sticker$2.
        opacityPicker = new OpacityPicker(getContext());
        opacityPicker.setOnColorChangeListener(new Sticker$2(this));
        // Sets the picker to the sticker's alpha before it is attached.
        updateOpacity();
        attachPanelView(popupContainer, opacityPicker);
        updateOpacityButton();
    }

    private boolean isPerspective() {
        StickerDrawable sticker = getFocusedSticker();
        if(!(sticker instanceof ImageStickerDrawable)) {
            return false;
        }
        return ((ImageStickerDrawable) sticker).rotateMode;
    }

    void setPerspective(boolean on) {
        CollageView collageView = findCollageView(getActivity());
        // Without a collage view neither the sticker nor the button changes.
        if(collageView == null) {
            return;
        }
        StickerDrawable sticker = getFocusedSticker();
        // Only an image sticker whose mode actually differs is changed and redrawn.
        if(sticker instanceof ImageStickerDrawable && ((ImageStickerDrawable) sticker).rotateMode != on) {
            ((ImageStickerDrawable) sticker).rotateMode = on;
            collageView.invalidate();
        }
        // The button takes the requested state even when the sticker cannot hold it.
        setRotateChecked(on);
    }

    private void updatePerspectiveButton() {
        setRotateChecked(isPerspective());
    }

    private void setRotateChecked(boolean rotateChecked) {
        setCheckedState(rotateButton, rotateChecked);
    }

    final void updateOpacityButton() {
        setCheckedState(opacityButton, opacityActive);
    }

    /**
     * A field initializer, so it is set before onCreateView attaches it to the buttons.
     */
    View.OnClickListener clickListener = new Sticker$1(this);
}
