/*
 * Video player listener that makes the collage draw its background only while the video is
 * playing; it does nothing once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.VideoPlayerFactory;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$3 extends VideoPlayerFactory.SimplePlayerEventsListener
{
  final ResultFragment fragment;

  ResultFragment$3(ResultFragment fragment)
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
