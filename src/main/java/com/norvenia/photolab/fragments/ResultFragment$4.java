/*
 * Long-press listener that reveals the source-photo overlay over the collage.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.widget.ImageView;

import com.norvenia.photolab.utils.Utils;

class ResultFragment$4
  implements View.OnLongClickListener
{
  final ResultFragment fragment;
  final ImageView overlayView;

  ResultFragment$4(ResultFragment fragment, ImageView overlayView)
  {
    this.fragment = fragment;
    this.overlayView = overlayView;
  }

  @Override
  public boolean onLongClick(View view)
  {
    // It declines when the touch should be ignored or a sticker has focus, so sticker editing
    // keeps the gesture.
    if (Utils.shouldIgnoreTouch(view))
      return false;
    if (this.fragment.collageView2.getFocusedSticker() != null)
      return false;
    // The overlay starts at alpha 0 and visible, is set up through the collage, and then fades to
    // full opacity.
    this.overlayView.setAlpha(0.0F);
    this.overlayView.setVisibility(View.VISIBLE);
    this.fragment.collageView2.setupImageView(this.overlayView);
    ResultFragment.animateOverlay(this.fragment, this.overlayView, 1.0F);
    return true;
  }
}
