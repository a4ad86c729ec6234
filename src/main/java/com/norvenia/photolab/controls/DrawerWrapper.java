package com.norvenia.photolab.controls;

import android.app.Activity;
import android.os.Bundle;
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
    private Activity activity;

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

    /**
     * Inflates the activity's content layout as the drawer layout's main content.
     */
    public final void inflate(Activity activity, int layoutRes) {
        this.activity = activity;
        final View content = activity.getLayoutInflater().inflate(layoutRes, drawerLayout, false);
        drawerLayout.addView(content, 0);
    }

    /**
     * Makes naviContainer the drawer panel and attaches a toggle that reports drawer changes to
     * listener. Needs inflate to have run first.
     */
    public final void setupWithNavi(View naviContainer, DrawerWrapper.DrawerListener listener) {
        this.panel = naviContainer;
        toggle = new DrawerWrapper$1(this, activity, drawerLayout, null, R.string.app_name, R.string.app_name, listener);
        drawerLayout.addDrawerListener(toggle);
    }

    /**
     * Syncs the toggle's indicator with the restored drawer state.
     */
    public final void onPostCreate(Bundle savedInstanceState) {
        if (toggle != null) {
            toggle.syncState();
        }
    }

    public final boolean isDrawerOpened() {
        return panel != null && drawerLayout.isDrawerOpen(panel);
    }

    public final void toggleDrawer() {
        if (isDrawerOpened()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    private void openDrawer() {
        if(panel != null) {
            drawerLayout.openDrawer(panel, true);
        }
    }

    public final void closeDrawer() {
        if (panel != null) {
            drawerLayout.closeDrawer(panel, true);
        }
    }

    /**
     * Callback run by DrawerWrapper$1 from its onDrawerOpened override.
     */
    public interface DrawerListener {
        void onDrawerChanged();
    }
}
