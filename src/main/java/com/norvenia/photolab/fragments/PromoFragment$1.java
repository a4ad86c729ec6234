/*
 * Glide target that puts a loaded animated GIF into the promo image view and reports the finished
 * load through GlideUtils. If the fragment is already dead, the result is dropped.
 */
package com.norvenia.photolab.fragments;

import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import pl.droidsonroids.gif.GifDrawable;

class PromoFragment$1 extends ImageViewTarget {
  final PromoFragment fragment;

  PromoFragment$1(PromoFragment fragment, ImageView imageView) {
    super(imageView);
    this.fragment = fragment;
  }

  @Override
  public final void setResource(Object res) {
    GifDrawable resource = (GifDrawable) res;
    if (!Utils.isDead(fragment)) {
      ((ImageView) view).setImageDrawable(resource);
      GlideUtils.onImageLoaded((ImageView) view);
    }

  }
}
