/*
 * Delayed task that briefly opens the add-menu popups on the first launch in a task. Conditions
 * are checked again when it runs. The popups are shown only if a plus control exists and they are
 * not already open, and then Popups$3 is posted to run 2000 ms later.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.editor.Popups$3;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$11
  implements Runnable
{
  final ResultFragment fragment;

  ResultFragment$11(ResultFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    if ((!Utils.isDead(this.fragment)) && (this.fragment.isResumed()) && (!this.fragment.hasEditPanel()) && (this.fragment.firstLaunchInTask) && (this.fragment.popups != null))
    {
      Popups popups = this.fragment.popups;
      if ((popups.plusControl != null) && (!popups.isShown()))
      {
        popups.show(true);
        popups.plusControl.postDelayed(new Popups$3(popups), 2000L);
      }
    }
  }
}
