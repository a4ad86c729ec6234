/*
 * Replaces the plain tabs of a TabLayout with inflated custom views. One tab, at tabIndex, gets a
 * layout with an arrow image whose scale shows whether that tab is selected. updateTabs must run
 * after the tabs exist and only fills tabs that still lack a custom view, so later calls mostly
 * restyle the arrow tab's text. updateArrowAt is then called with a tab position to grow or shrink
 * the arrow; it does nothing until updateTabs has found the arrow.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class TabWithArrow {
    public static final String TAG = Utils.getTag(TabWithArrow.class);

    private Context context;
    private TabLayout tabLayout;
    private int defaultTabLayout;
    private int albumTabLayout;
    private LayoutInflater inflater;

    public ImageView arrowImage;
    private int tabIndex = 0;
    private boolean lightText;

    /**
     * Callers always get the arrow on the first tab, index 0.
     */
    public TabWithArrow(TabLayout tabLayout, boolean lightText) {
        this(tabLayout, 0, lightText);
    }

    private TabWithArrow(TabLayout tabLayout, int tabIndex, boolean lightText) {
        this.tabLayout = tabLayout;

        defaultTabLayout = R.layout.photo_chooser_tab_default;
        albumTabLayout = R.layout.photo_chooser_tab_album;
        this.lightText = lightText;

        context = tabLayout.getContext();
        inflater = LayoutInflater.from(context);
    }

    public final void updateTabs() {
        if (Utils.isDestroyed(context)) {
            return;
        }
        int tabCount = tabLayout.getTabCount();
        if (tabCount <= 0) {
            return;
        }
        TabLayout.Tab albumTab = tabLayout.getTabAt(tabIndex);
        if (albumTab != null) {
            View customView = albumTab.getCustomView();

            // True when the arrow tab has no custom view yet. Only then is the arrow layout
            // inflated, tinted and attached; on later calls just the text color and style of the
            // existing view are reapplied.
            boolean custom = customView == null;
            if (custom) {
                customView = inflater.inflate(albumTabLayout, tabLayout, false);
            }
            TextView albumTabText = customView.findViewById(android.R.id.text1);
            if (lightText) {
                albumTabText.setTextColor(Color.WHITE);
            }

            Utils.styleTabText(albumTabText);

            if (custom) {
                arrowImage = customView.findViewById(android.R.id.icon1);
                // Before Lollipop the drawable is wrapped and mutated so the tint stays on this
                // copy, and it takes one fixed color, the text's current one. Later versions get
                // the whole color state list, so the arrow follows the text through its states.
                if (!Utils.hasLollipop()) {
                    Drawable arrowDrawable = DrawableCompat.wrap(arrowImage.getDrawable());
                    arrowDrawable.mutate();
                    DrawableCompat.setTint(
                            arrowDrawable, albumTabText.getCurrentTextColor());
                    arrowImage.setImageDrawable(arrowDrawable);
                } else {
                    arrowImage.setImageTintList(albumTabText.getTextColors());
                }
                albumTab.setCustomView(customView);
                // The first arrow scale is set at once: full if the arrow tab is the selected one,
                // zero otherwise.
                setArrowScale(tabLayout.getSelectedTabPosition() == tabIndex, false);
            }

        }

        for (int index = 0; index < tabCount; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            // Tabs that already have a custom view, the arrow tab included, are left as they are.
            if (tab == null || tab.getCustomView() != null) continue;
            View customView = inflater.inflate(defaultTabLayout, tabLayout, false);
            TextView tabText = customView.findViewById(android.R.id.text1);
            if (lightText) {
                tabText.setTextColor(Color.WHITE);
            }

            Utils.styleTabText(tabText);

            tab.setCustomView(customView);
        }
    }

    /**
     * Shows the arrow only when index equals the arrow tab's index: with tabIndex 0, index 0 gives
     * scale 1 and index 2 gives 0.
     */
    public final void updateArrowAt(int index, boolean animated) {
        setArrowScale(index == this.tabIndex, animated);
    }

    /**
     * Animated changes run a 150 ms scale animation on both axes; otherwise the scale is set at
     * once.
     */
    private void setArrowScale(boolean down, boolean animated) {
        if (arrowImage == null) {
            return;
        }
        float scale = (down) ? 1.f : 0;
        if (animated) {
            arrowImage.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        } else {
            arrowImage.setScaleX(scale);
            arrowImage.setScaleY(scale);
        }
    }
}
