/*
 * Toolbar menu-item listener that hides the fragment's popups on any tap and returns false, so the
 * click is not reported as handled.
 */
package com.norvenia.photolab.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

class ResultFragment$1
  implements Toolbar.OnMenuItemClickListener
{
  final ResultFragment fragment;

  ResultFragment$1(ResultFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item)
  {
    this.fragment.hidePopups();
    return false;
  }
}
