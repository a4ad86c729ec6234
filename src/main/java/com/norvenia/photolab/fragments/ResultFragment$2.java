/*
 * Menu-presenter callback for the activity toolbar: opening a submenu hides the fragment's popups
 * and returns false, and closing a menu does nothing.
 */
package com.norvenia.photolab.fragments;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

class ResultFragment$2
  implements MenuPresenter.Callback
{
  final ResultFragment fragment;

  ResultFragment$2(ResultFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
  {
  }

  @Override
  public final boolean onOpenSubMenu(MenuBuilder subMenu)
  {
    this.fragment.hidePopups();
    return false;
  }
}
