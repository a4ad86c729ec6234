package com.norvenia.photolab.controls;

/**
 * Receives the selected menu id, which equals the item's index in the items array.
 */
public interface BottomNavigationView$OnNavigationItemSelectedListener {
    boolean onNavigationItemSelected(int menuId);
}
