/*
 * Undo action that puts a removed sticker back on the collage. It rebuilds the sticker from the
 * saved bundle, using the popup's context and the collage's image loader, adds it, and redraws.
 * The bundle also goes to the Undoable base constructor.
 */
package com.norvenia.stickers.editor;

import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UriHelper;

class Popups$6 extends UndoPopup.Undoable {
    final Popups this$0;
    final Bundle bundle;

    Popups$6(Popups popups, Bundle bundle, Bundle bundle1) {
        super(bundle);

        this.this$0 = popups;
        this.bundle = bundle1;
    }

    @Override
    public final void undo() {
        StickersImageView stickersimageview;
        StickerDrawable stickerdrawable;
        // The bundle must hold enough state for StickerDrawable.create to rebuild the sticker.
        stickerdrawable = StickerDrawable.create(this.this$0.context, bundle, this.this$0.collageView.getImageLoader());
        stickersimageview = this.this$0.collageView;
        // Passes false as addSticker's second argument.
        stickersimageview.addSticker(stickerdrawable, false);
        // The collage is redrawn explicitly after the add.
        this.this$0.collageView.invalidate();
        // Only image stickers with a sticker uri are logged, as a removal that was taken back.
        // Other sticker types are restored without logging.
        if(stickerdrawable instanceof ImageStickerDrawable) {
            Uri uri = ((ImageStickerDrawable)stickerdrawable).getImageUri();
            if(UriHelper.isStickerUri(uri))
                AnalyticsHelper.logStickerFalseRemoval(this.this$0.context, uri);
        }
    }
}
