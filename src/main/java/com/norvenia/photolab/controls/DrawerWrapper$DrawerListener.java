package com.norvenia.photolab.controls;

/**
 * Callback run by DrawerWrapper$1 from its a() override.
 */
public interface DrawerWrapper$DrawerListener {
    void onDrawerChanged();
}
