/*
 * Adapts the Material view's MenuItem callback to this package's id-based listener by passing on
 * the item id, which setItems assigns as the item's index.
 */
package com.norvenia.photolab.controls;

import android.view.MenuItem;

class BottomNavigationView$MaterialInternalImpl$1
implements com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener {
    final BottomNavigationView.MaterialInternalImpl impl;
    final BottomNavigationView.OnNavigationItemSelectedListener listener;

    BottomNavigationView$MaterialInternalImpl$1(BottomNavigationView.MaterialInternalImpl impl, BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener) {
        this.impl = impl;
        this.listener = onNavigationItemSelectedListener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (this.listener != null) {
            this.listener.onNavigationItemSelected(item.getItemId());
        }
        // Returning true makes the Material view show the tapped item as selected, even when no
        // listener is set or the listener returned false.
        return true;
    }
}
