package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * An image sticker showing only the part of its image inside a crop rect (relative to the image,
 * 0..1); it lies under the other stickers.
 */
public class CroppedImageStickerDrawable extends ImageStickerDrawable {
    private static final String SAVED_CROP = "crop";

    public CroppedImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state, imageLoader);
        Object crop = state.get(SAVED_CROP);
        setCropRect(crop instanceof RectF ? (RectF) crop : null);
    }

    /**
     * Null or an empty rect means the whole image.
     */
    public final void setCropRect(RectF crop) {
        cropRect = crop == null ? null : new RectF(crop);
        markDirty(2);
    }

    /**
     * The part of the image to draw, as fractions of the bitmap; null draws the whole image.
     */
    @Override
    protected RectF getCropFractions() {
        return getCropRect();
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.CroppedImage;
    }

    @Override
    public Bundle saveState() {
        Bundle state = super.saveState();
        RectF crop = getCropRect();
        state.putParcelable(SAVED_CROP, crop != null ? new RectF(crop) : new RectF(0, 0, 1, 1));
        return state;
    }
}
