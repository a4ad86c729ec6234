/*
 * Touch listener that fades the overlay shown by ResultFragment$4 back out when a gesture ends.
 * Only up, cancel and outside events start the fade to alpha 0.
 */
package com.norvenia.photolab.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.photolab.utils.Utils;

class ResultFragment$5
  implements View.OnTouchListener
{
  final ResultFragment fragment;
  final ImageView overlayView;

  ResultFragment$5(ResultFragment fragment, ImageView overlayView)
  {
    this.fragment = fragment;
    this.overlayView = overlayView;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (Utils.shouldIgnoreTouch(view))
      return false;
    switch (event.getAction())
    {
    default:
      return false;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_OUTSIDE:
      break;
    }
    ResultFragment.animateOverlay(this.fragment, this.overlayView, 0.0F);
    // It always returns false, so the collage still handles the touch itself, including its long
    // press.
    return false;
  }
}
