/*
 * Click handler for the close icon shown while an edit panel is open. It logs a close-button click
 * for the edit panel and then handles the tap as a back press.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$9$1
  implements View.OnClickListener
{
  final ResultFragment$9 toolbar;

  ResultFragment$9$1(ResultFragment$9 toolbar)
  {
    this.toolbar = toolbar;
  }

  @Override
  public void onClick(View view)
  {
    if (Utils.isDead(this.toolbar.fragment))
      return;
    AnalyticsEvent.logCloseButtonClick(this.toolbar.fragment.getContext(), true, "EditPanel");
    this.toolbar.fragment.handleBackPress();
  }
}
