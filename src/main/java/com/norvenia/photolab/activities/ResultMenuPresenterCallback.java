package com.norvenia.photolab.activities;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

/**
 * Forwards the toolbar menu presenter's callbacks to the activity's mMenuCallback delegate, when
 * one is set. With no delegate, menus close silently and submenu openings report false.
 */
class ResultMenuPresenterCallback implements MenuPresenter.Callback {

    final ResultActivity activity;

    ResultMenuPresenterCallback(ResultActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
    {
        if(activity.mMenuCallback != null)
            activity.mMenuCallback.onCloseMenu(menu, allMenusAreClosing);
    }

    @Override
    public final boolean onOpenSubMenu(MenuBuilder menu)
    {
        // Returns false when no delegate is set, so the submenu open is not reported as handled.
        return activity.mMenuCallback != null && activity.mMenuCallback.onOpenSubMenu(menu);
    }
}
