package com.norvenia.stickers.controls;

import android.graphics.RectF;

import com.norvenia.stickers.utils.DisplayDimension;

class StickersImageView$EditCell {
    /**
     * The larger of 0.09 and 100 divided by the shorter display side; for example, a side of 720
     * gives about 0.139.
     */
    final float minSize = Math.max(0.09f, 100f / DisplayDimension.shorterSide);
    public StickerDrawable drawable;
    public RectF rect;
    // Edge values match Gravity.LEFT (3), RIGHT (5), TOP (48) and BOTTOM (80).
    public int edge;

    /**
     * The byte argument is ignored.
     */
    StickersImageView$EditCell(StickerDrawable stickerDrawable, RectF newClip, int closestEdge, byte marker) {
        this(stickerDrawable, newClip, closestEdge);
    }

    private StickersImageView$EditCell(StickerDrawable stickerDrawable, RectF newClip, int closestEdge) {
        this.drawable = stickerDrawable;
        this.rect = newClip;
        this.edge = closestEdge;
    }

    /**
     * Moves only the edge named by edge, using newX for left/right and newY for top/bottom. Any
     * other edge value changes nothing, but editClip is still called with the rect.
     */
    public final void setEdge(float newX, float newY) {
        if(this.edge == 3) {
            this.rect.left = newX;
        }
        else if(this.edge == 5) {
            this.rect.right = newX;
        }
        else if(this.edge == 48) {
            this.rect.top = newY;
        }
        else if(this.edge == 80) {
            this.rect.bottom = newY;
        }

        this.drawable.editClip(this.rect);
    }
}
