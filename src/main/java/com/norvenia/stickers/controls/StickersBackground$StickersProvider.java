package com.norvenia.stickers.controls;

import java.util.List;

/**
 * getStickers must return a mutable list, and getRatio must be non-zero because the caller divides
 * by it.
 */
public interface StickersBackground$StickersProvider {
    List<StickerDrawable> getStickers(float blurRadius);

    boolean needsRedraw(float blurRadius);

    float getRatio();
}
