/*
 * Click handler for the sticker edit panel, dispatching on the clicked view's id. Each branch
 * needs a collage view, and most need a focused sticker of a given type. Otherwise the click does
 * nothing. The 3D-rotate and opacity branches each close the other mode first, so perspective
 * editing and the opacity picker are never active together.
 */
package com.norvenia.stickers.editor;

import android.view.View;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.Utils;

class Sticker$1 implements android.view.View.OnClickListener {
    final Sticker this$0;

    Sticker$1(Sticker sticker) {

        this.this$0 = sticker;
    }

    public void onClick(View v) {
        boolean flag1;
        if(Utils.isRepeatedClick(v)) return;

        // Every button is ignored when no collage view can be found for the activity.
        CollageView collageview = EditPanel.findCollageView(this$0.getActivity());
        if(collageview == null)
            return;

        StickerDrawable stickerdrawable = this$0.getFocusedSticker();

        if(v.getId() == R.id.button_3d_rotate && (stickerdrawable instanceof ImageStickerDrawable)) {
            // Closing the opacity picker here drops the picker, empties its container and unchecks
            // its button.
            if(this$0.opacityActive) {
                this$0.opacityActive = false;
                this$0.opacityPicker = null;
                EditPanel.clearContainer(this$0.popupContainer);
                this$0.updateOpacityButton();
            }
            // Toggles the sticker's current rotateMode; setPerspective also updates the rotate
            // button.
            boolean flag = !((ImageStickerDrawable)stickerdrawable).rotateMode;
            this$0.setPerspective(flag);
            
            return;
        }

        if(v.getId() == R.id.button_reset && stickerdrawable != null) {
            // A running sticker animation is finished before the sticker is changed, here and in
            // the flip branch.
            collageview.finishAnimator();
            stickerdrawable.setRotation(0.0F);
            if(stickerdrawable instanceof ImageStickerDrawable)
                ((ImageStickerDrawable)stickerdrawable).setRotation(0.0F, 0.0F, 0.0F);
            collageview.invalidate();
            return;
        }

        if((v.getId() == R.id.button_flip_horizontal || v.getId() == R.id.button_flip_vertical) && (stickerdrawable instanceof ImageStickerDrawable)) {
            collageview.finishAnimator();
            ImageStickerDrawable imagestickerdrawable = (ImageStickerDrawable)stickerdrawable;

            // Example: a sticker at 90 degrees with the horizontal button gives true XOR true,
            // which is false. The vertical animator then runs, which appears as a horizontal flip
            // on screen.
            float f = stickerdrawable.getNearestRightAngle();
            if(f == 90F || f == 270F)
                flag1 = true;
            else
                flag1 = false;

            // a 90 or 270 degree rotation swaps the flip axes
            boolean flag2;
            if((v.getId() == R.id.button_flip_horizontal) ^ flag1)
                flag2 = true;
            else
                flag2 = false;

            // A true axis starts the animator of createFlipHorizontalAnimator(), a false one that of
            // createFlipVerticalAnimator().
            collageview.startAnimator(flag2 ? imagestickerdrawable.createFlipHorizontalAnimator() : imagestickerdrawable.createFlipVerticalAnimator());
            return;
        }

        if(v.getId() == R.id.button_opacity && stickerdrawable != null) {
            // A second click on an active opacity button closes the picker.
            if(this$0.opacityActive) {
                this$0.opacityActive = false;
                this$0.opacityPicker = null;
                EditPanel.clearContainer(this$0.popupContainer);
                this$0.updateOpacityButton();
                return;
            }

            // Perspective is switched off before the picker opens.
            this$0.setPerspective(false);
            this$0.enableOpacity();
            return;
        }
    }
}
