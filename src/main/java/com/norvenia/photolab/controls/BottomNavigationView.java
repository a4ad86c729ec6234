package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;

/**
 * Wraps a Material bottom navigation view. Positions passed to setSelectedItem and ids reported to
 * the listener are menu ids, which MaterialInternalImpl assigns as item indices.
 */
public class BottomNavigationView extends LinearLayout {

    public BottomNavigationView$MenuItem[] items;
    BottomNavigationView$OnNavigationItemSelectedListener listener;
    public BottomNavigationView$BottomNavigationInternal implementation;

    /**
     * -1 means nothing selected yet. Both setSelectedItem and user taps through
     * BottomNavigationView$1 keep it in sync.
     */
    public int selectedPosition = -1;
    public Integer textColor;
    public Integer selectedTextColor;
    public Integer selectedImageColor;
    public ColorStateList iconColors;
    public ColorStateList textColors;

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The implementation replaces every child of this layout with its own Material view.
        implementation = new BottomNavigationView$MaterialInternalImpl(this, new BottomNavigationView$1(this));
    }

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnNavigationItemSelectedListener(BottomNavigationView$OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public final boolean hasSingleItem() {
        return getItemsCount() == 1;
    }

    public int getItemsCount() {
        return items != null ? items.length : 0;
    }

    public void setSelectedItem(int position) {
        // When Utils.isViewDead reports true, nothing changes, not even selectedPosition.
        if (Utils.isViewDead(this)) return;

        selectedPosition = position;
        implementation.setSelectedItemId(position);
    }

    /**
     * A null tab clears all custom colors and restores the resource selectors. If none of the
     * three colors changed, it returns early without touching the implementation.
     */
    public void setTheme(Tab tab) {
        Integer textColor = tab != null ? tab.theme.tabBarTextColor : null;
        Integer selectedColor = tab != null ? tab.theme.tabBarSelectedTextColor : null;
        Integer selectedImageColor = tab != null ? tab.theme.tabBarSelectedImageColor : null;

        if (Utils.isSameValue(this.textColor, textColor)
                && Utils.isSameValue(this.selectedTextColor, selectedColor)
                && Utils.isSameValue(this.selectedImageColor, selectedImageColor)
        ) {
            return;
        }

        this.textColor = textColor;
        this.selectedTextColor = selectedColor;
        this.selectedImageColor = selectedImageColor;

        Resources res = getResources();
        if (this.textColor == null && this.selectedTextColor == null && this.selectedImageColor == null) {
            textColors = iconColors = null;
        } else {
            // at least one custom color is set, the rest fall back to defaults
            int textColorValue = (this.textColor != null)
                    ? this.textColor
                    : res.getColor(R.color.light_grey_text);
            int selectedTextColor = (this.selectedTextColor != null)
                    ? this.selectedTextColor
                    : res.getColor(R.color.composition_highlight);
            int effectiveSelectedImageColor = (this.selectedImageColor != null)
                    ? this.selectedImageColor
                    : selectedTextColor;

            // ColorStateList picks the first matching state, so state_checked must come before the
            // empty catch-all.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            textColors = new ColorStateList(states, new int[]{selectedTextColor, textColorValue});
            // The text list is reused for icons when the selected colors match, e.g. when no
            // selected image color is set.
            if (Utils.isSameValue(selectedTextColor, effectiveSelectedImageColor)) {
                iconColors = textColors;
            } else {
                iconColors = new ColorStateList(states, new int[]{effectiveSelectedImageColor, textColorValue});
            }
        }

        // Null lists mean no theme colors, so the default selectors apply again.
        ColorStateList textColors = this.textColors != null ? this.textColors : ResourcesCompat.getColorStateList(getResources(), R.color.feed_tab_text_selector, null);
        ColorStateList iconColors = this.iconColors != null ? this.iconColors : res.getColorStateList(R.color.feed_tab_selector);

        implementation.setItemColors(textColors, iconColors);
    }
}
