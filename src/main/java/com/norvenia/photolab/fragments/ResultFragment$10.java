/*
 * Delayed task that shows the tap-text-to-edit tip as a toast. At run time it checks again that
 * the fragment is alive and resumed, has no edit panel open and still wants the hint.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.aiportraits.R;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

class ResultFragment$10
  implements Runnable
{
  final ResultFragment fragment;

  ResultFragment$10(ResultFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    if ((!Utils.isDead(this.fragment)) && (this.fragment.isResumed()) && (!this.fragment.hasEditPanel()) && (this.fragment.showTextHint))
      com.norvenia.photolab.utils.Utils.showToast(this.fragment.getContext(), R.string.mixes_tap_text_to_edit, ToastType.TIP);
  }
}
