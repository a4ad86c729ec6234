/*
 * Drawer toggle subclass that tells a DrawerWrapper.DrawerListener when the drawer opens.
 */
package com.norvenia.photolab.controls;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norvenia.aiportraits.R;

/**
 * Drawer toggle that reports changes through DrawerWrapper.DrawerListener. Both description
 * strings are app_name, and no toolbar is passed.
 */
public class DrawerWrapper$1
        extends ActionBarDrawerToggle {
    final DrawerWrapper wrapper;
    final DrawerWrapper.DrawerListener listener;

    public DrawerWrapper$1(DrawerWrapper wrapper, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int open, int close, DrawerWrapper.DrawerListener drawerListener) {
        super(activity, drawerLayout, null, R.string.app_name, R.string.app_name);
        this.wrapper = wrapper;
        this.listener = drawerListener;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // Only the listener runs here; the base class's own open handling is not called.
        this.listener.onDrawerChanged();
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
    }
}
