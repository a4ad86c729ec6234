/*
 * Posted task that recomputes the collage container's bottom margin, skipped if the fragment is
 * already dead when it runs.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.stickers.utils.Utils;

class ResultFragment$6
  implements Runnable
{
  final ResultFragment fragment;

  ResultFragment$6(ResultFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    if (Utils.isDead(this.fragment))
      return;
    this.fragment.updateBottomMargin();
  }
}
