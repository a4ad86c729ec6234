package com.norvenia.stickers.controls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Feeds the background from a collage's cropped-image stickers that have a clip and an image URI.
 */
public abstract class StickersBackground$CollageStickersProvider implements StickersBackground$StickersProvider {

    private float cachedValue = -1f;

    @Override
    public final List<StickerDrawable> getStickers(float blurRadius) {
        // Remembers the radius so needsRedraw can tell when the blur setting changed.
        this.cachedValue = blurRadius;

        List<StickerDrawable> bitmaps = new ArrayList<>();
        CollageView collageView = getCollageView();
        if(collageView != null) {
            Iterator<StickerDrawable> iterator = collageView.getStickersIterator();
            while(iterator.hasNext()) {
                StickerDrawable sticker = iterator.next();
                if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                    if(((CroppedImageStickerDrawable) sticker).getImageUri() != null) {
                        // Copies are rebuilt from saved state, so the background's clip changes
                        // never touch the collage's own stickers.
                        CroppedImageStickerDrawable drawable2 = (CroppedImageStickerDrawable) StickerDrawable.create(collageView.getContext(), sticker.saveState(), collageView.imageLoader);
                        bitmaps.add(drawable2);
                    }
                }
            }
        }
        return bitmaps;
    }

    @Override
    public final boolean needsRedraw(float blurRadius) {
        // Any new radius forces a redraw before the stickers are checked.
        if(cachedValue != blurRadius) {
            return true;
        }
        CollageView collageView = getCollageView();
        if(collageView != null) {
            Iterator<StickerDrawable> iterator = collageView.getStickersIterator();
            while(iterator.hasNext()) {
                StickerDrawable sticker = iterator.next();
                if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                    if(((CroppedImageStickerDrawable) sticker).getImageUri() != null && sticker.isDirty(Integer.MAX_VALUE)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final float getRatio() {
        CollageView collageView = getCollageView();
        float ratio = -1f;
        if(collageView != null) {
            ratio = collageView.getRatio();
        }
        // Falls back to 1 when there is no collage view or the ratio is not positive, so the
        // caller's 1/ratio stays finite.
        return (ratio > 0f ? ratio : 1f);
    }

    public abstract CollageView getCollageView();

}
