package com.norvenia.photolab.controls;

import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norvenia.aiportraits.R;

public class DrawerWrapper {
    public final DrawerLayout drawerLayout;
    public ActionBarDrawerToggle toggle;
    /**
     * Must be set before open and close do anything; while it is null they are no-ops.
     */
    public View panel;

    /**
     * Returns null when the window has no side_panel view. A view found there must be a
     * DrawerLayout, or the cast throws.
     */
    public static DrawerWrapper fromWindow(Window window) {
        final DrawerWrapper wrapper;
        final View view = window.findViewById(R.id.side_panel);
        if (view != null) {
            wrapper = new DrawerWrapper((DrawerLayout) view);
        } else {
            wrapper = null;
        }
        return wrapper;
    }

    private DrawerWrapper(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public final void toggleDrawer() {
        if (DrawerLayout.e(panel)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    private void openDrawer() {
        if(panel != null) {
            drawerLayout.b(panel, true);
        }
    }

    public final void closeDrawer() {
        if (panel != null) {
            drawerLayout.c(panel, true);
        }
    }

    /**
     * Callback run by DrawerWrapper$1 from its a() override.
     */
    public interface DrawerListener {
        void onDrawerChanged();
    }
}
