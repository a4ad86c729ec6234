/*
 * Editor toolbar adapter that drives the hosting ResultActivity's toolbar as edit panels open and
 * close. setTitle switches to the panel's title with a close icon and hides the download and share
 * items. setPanel restores the result title and back icon and asks for those items again. Both
 * return early if the fragment is dead or its activity is not a ResultActivity.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.utils.Utils;

class ResultFragment$9
  implements EditPanel.EditorToolbar
{
  final ResultFragment fragment;
  View.OnClickListener clickListener;

  ResultFragment$9(ResultFragment fragment)
  {
    this.fragment = fragment;
    // One listener is created here and reused each time setTitle installs the close icon.
    this.clickListener = new ResultFragment$9$1(this);
  }

  @Override
  public final void setPanel(EditPanel panel)
  {
    if (Utils.isDead(this.fragment))
      return;
    FragmentActivity activity = this.fragment.getActivity();
    if (!(activity instanceof ResultActivity))
      return;
    ResultActivity resultActivity = (ResultActivity)activity;
    resultActivity.setNavigationIcon(R.drawable.ic_back);
    resultActivity.setTitleRes(R.string.result_title);
    // setMenuItemsVisible may still keep the items hidden, for example while a sticker has focus.
    this.fragment.setMenuItemsVisible(true);
  }

  @Override
  public final void setTitle(int titleRes)
  {
    if (Utils.isDead(this.fragment))
      return;
    FragmentActivity activity = this.fragment.getActivity();
    if (!(activity instanceof ResultActivity))
      return;
    ResultActivity resultActivity = (ResultActivity)activity;
    resultActivity.setTitleRes(titleRes);
    resultActivity.setNavigationIconWithListener(R.drawable.stckr_ic_close, this.clickListener);
    this.fragment.setMenuItemsVisible(false);
  }
}
