/*
 * Forwards a selection from the inner navigation to the host's listener, first recording it as the
 * selected position; it returns false without recording anything when the host's context is dead
 * or no listener is set.
 */
package com.norvenia.photolab.controls;

import com.norvenia.photolab.utils.Utils;

class BottomNavigationView$1
implements BottomNavigationView.OnNavigationItemSelectedListener {
    final BottomNavigationView view;

    BottomNavigationView$1(BottomNavigationView view) {
        this.view = view;
    }

    @Override
    public final boolean onNavigationItemSelected(int menuId) {
        if (!Utils.isContextDead(this.view.getContext()) && this.view.listener != null) {
            this.view.selectedPosition = menuId;
            return this.view.listener.onNavigationItemSelected(menuId);
        }
        return false;
    }
}
