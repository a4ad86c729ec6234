package com.norvenia.photolab.controls;

import android.content.res.ColorStateList;

/**
 * Backend behind BottomNavigationView. Positions passed in double as menu item ids.
 */
public interface BottomNavigationView$BottomNavigationInternal {
    void setItemColors(ColorStateList colorsText, ColorStateList colorsIcons);

    void setSelectedItemId(int position);

    void setItems(BottomNavigationView$MenuItem[] items);
}
