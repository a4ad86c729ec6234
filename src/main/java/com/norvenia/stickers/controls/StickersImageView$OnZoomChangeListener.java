package com.norvenia.stickers.controls;

/**
 * Declares no methods and serves only as a type.
 */
public interface StickersImageView$OnZoomChangeListener {
}
