/*
 * Wraps each ad card from the scroll-view provider in a frame whose measured height is pinned to
 * the provider's cardWidth, while the parent's width spec passes through unchanged.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.widget.FrameLayout;

class AdScrollHolder$NativeAdScrollViewProvider$1 extends FrameLayout {
    final AdScrollHolder.NativeAdScrollViewProvider provider;

    AdScrollHolder$NativeAdScrollViewProvider$1(AdScrollHolder.NativeAdScrollViewProvider provider, Context context) {
        super(context);
        this.provider = provider;
    }

    // The height is always forced to the provider's card size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 1073741824 is MeasureSpec.EXACTLY, so the height is exactly cardWidth pixels whatever
        // the card's content asks for.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(provider.cardWidth, 1073741824));
    }
}
