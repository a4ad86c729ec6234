/*
 * Listener that writes the opacity picker's value into the focused image sticker and redraws the
 * collage.
 */
package com.norvenia.stickers.editor;

import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;

class Sticker$2 implements OpacityPicker.OnOpacityChangedListener {
    final Sticker this$0;

    Sticker$2(Sticker sticker) {

        this.this$0 = sticker;
    }

    @Override
    public final void onOpacityChanged(int i) {
        CollageView collageview = EditPanel.findCollageView(this$0.getActivity());
        if(collageview == null)
            return;
        
        // The sticker is read from the collage at each change, so the value goes to whichever
        // sticker is focused then.
        StickerDrawable stickerdrawable = collageview.getFocusedSticker();
        // Values for stickers that are not image stickers are dropped without a redraw.
        if(stickerdrawable instanceof ImageStickerDrawable) {
            ((ImageStickerDrawable)stickerdrawable).imageAlpha = i;
            collageview.invalidate();
        }
    }
}
