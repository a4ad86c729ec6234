/*
 * Same behaviour as ResultFragment$3, but for the player that updateImage creates when it switches
 * to a new video: the collage draws its background only while playback runs.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.VideoPlayerFactory;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$8 extends VideoPlayerFactory.SimplePlayerEventsListener
{
  final ResultFragment fragment;

  ResultFragment$8(ResultFragment fragment)
  {
    super();
    this.fragment = fragment;
  }

  @Override
  public final void onPlayingChanged(boolean playing)
  {
    if (Utils.isDead(this.fragment))
      return;
    this.fragment.collageView2.setDrawBackground(playing);
  }
}
