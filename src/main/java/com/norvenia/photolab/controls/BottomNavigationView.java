/*
 * Horizontal layout that holds a Material bottom navigation bar and offers a position-based API
 * for it. The MaterialInternalImpl created in the constructor builds the Material view, fills its
 * menu with ids equal to item indices, and loads remote icons through Glide. A tap goes from the
 * Material view through BottomNavigationView$MaterialInternalImpl$1 and BottomNavigationView$1 to
 * the listener set here, and selectedPosition is stored on the way. setTheme turns a tab's
 * optional colors into checked and unchecked color lists and pushes them to the implementation.
 */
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
import android.util.TypedValue;
import android.view.Menu;
import androidx.core.view.MenuItemCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import android.net.Uri;

public class BottomNavigationView extends LinearLayout {

    public BottomNavigationView.MenuItem[] items;
    /**
     * Package-private so BottomNavigationView$1 can read it; selections are dropped while it is
     * null.
     */
    BottomNavigationView.OnNavigationItemSelectedListener listener;
    public BottomNavigationView.BottomNavigationInternal implementation;

    /**
     * Stays -1 until a position is selected, either through setSelectedItem or by a tap forwarded
     * through BottomNavigationView$1.
     */
    public int selectedPosition = -1;
    /**
     * Colors from the last setTheme call, compared there to skip repeat calls; textColors and
     * iconColors hold the lists built from them and are null when the tab sets no color.
     */
    public Integer textColor;
    public Integer selectedTextColor;
    public Integer selectedImageColor;
    public ColorStateList iconColors;
    public ColorStateList textColors;

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Building the implementation replaces this layout's children with the Material view, and
        // BottomNavigationView$1 receives its selections.
        implementation = new BottomNavigationView.MaterialInternalImpl(this, new BottomNavigationView$1(this));
    }

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public final boolean hasSingleItem() {
        return getItemsCount() == 1;
    }

    public int getItemsCount() {
        return items != null ? items.length : 0;
    }

    public void setSelectedItem(int position) {
        // Ignores the call when Utils reports this view as dead, leaving both the stored position
        // and the Material selection unchanged.
        if (Utils.isViewDead(this)) return;

        selectedPosition = position;
        // The position doubles as the menu item id because setItems adds each item with its index
        // as the id.
        implementation.setSelectedItemId(position);
    }

    public void setTheme(Tab tab) {
        // A null tab gives three nulls, which leads to the default resource color lists below.
        Integer textColor = tab != null ? tab.theme.tabBarTextColor : null;
        Integer selectedColor = tab != null ? tab.theme.tabBarSelectedTextColor : null;
        Integer selectedImageColor = tab != null ? tab.theme.tabBarSelectedImageColor : null;

        // When all three colors match the cached ones, nothing is rebuilt or pushed to the
        // Material view.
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
            // The selected icon color falls back to the selected text color, not to a separate
            // resource.
            int effectiveSelectedImageColor = (this.selectedImageColor != null)
                    ? this.selectedImageColor
                    : selectedTextColor;

            // A color state list uses the first state set that matches, so the checked entry must
            // come first, and the empty set matches anything. A checked item gets
            // selectedTextColor; every other item gets textColorValue.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            textColors = new ColorStateList(states, new int[]{selectedTextColor, textColorValue});
            // Reuses the text list when the selected icon color equals the selected text color,
            // because the unchecked color is the same in both lists.
            if (Utils.isSameValue(selectedTextColor, effectiveSelectedImageColor)) {
                iconColors = textColors;
            } else {
                iconColors = new ColorStateList(states, new int[]{effectiveSelectedImageColor, textColorValue});
            }
        }

        ColorStateList textColors = this.textColors != null ? this.textColors : ResourcesCompat.getColorStateList(getResources(), R.color.feed_tab_text_selector, null);
        ColorStateList iconColors = this.iconColors != null ? this.iconColors : res.getColorStateList(R.color.feed_tab_selector);

        implementation.setItemColors(textColors, iconColors);
    }

    public interface BottomNavigationInternal {
        void setItemColors(ColorStateList colorsText, ColorStateList colorsIcons);

        void setSelectedItemId(int position);

        void setItems(BottomNavigationView.MenuItem[] items);
    }

    public static class MaterialInternalImpl
    implements BottomNavigationView.BottomNavigationInternal {
        com.google.android.material.bottomnavigation.BottomNavigationView bottomNavigationView;
        private final BottomNavigationView host;

        public MaterialInternalImpl(BottomNavigationView view, BottomNavigationView.OnNavigationItemSelectedListener listener) {
            this.host = view;
            this.bottomNavigationView = new com.google.android.material.bottomnavigation.BottomNavigationView(this.host.getContext());
            Resources res = view.getResources();
            this.bottomNavigationView.setItemTextColor(ResourcesCompat.getColorStateList(res, R.color.feed_tab_text_selector, null));
            this.bottomNavigationView.setItemIconTintList(ResourcesCompat.getColorStateList(res, R.color.feed_tab_selector, null));
            this.bottomNavigationView.setItemBackgroundResource(R.drawable.default_borderless_selector);

            // Taps reach the given listener through BottomNavigationView$MaterialInternalImpl$1,
            // which turns the MenuItem into its id.
            this.bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView$MaterialInternalImpl$1(this, listener));

            view.removeAllViews();
            view.addView(this.bottomNavigationView);
        }

        @Override
        public final void setItems(BottomNavigationView.MenuItem[] items) {
            Menu menu = this.bottomNavigationView.getMenu();
            menu.clear();

            int index = 0;
            final Context context = this.host.getContext();
            // 24dp icon size in pixels
            int iconSize = (int) TypedValue.applyDimension(1, 24.0f, this.host.getResources().getDisplayMetrics());

            RequestManager requestManager = Glide.with(context);
            // Items beyond the Material view's maximum count are never added; with a maximum of 5,
            // a 7-item array shows only indices 0 to 4.
            while (index < items.length && index < this.bottomNavigationView.getMaxItemCount()) {
                final BottomNavigationView.MenuItem item = items[index];
                final CharSequence title = item.title;
                // Menu ids equal the array index, which is the value that setSelectedItemId and
                // the selection listener treat as the position.
                final android.view.MenuItem menuItem = menu.add(0, index, 0, title);
                MenuItemCompat.setTooltipText(menuItem, title);
                if (Utils.isUriEmpty(item.iconUri)) {
                    // Without a URI the item shows its resource icon right away and keeps its
                    // title.
                    menuItem.setIcon(item.iconRes);
                } else {
                    // The title stays blank until the Glide target writes it back from one of its
                    // callbacks.
                    menuItem.setTitle("");
                    // Loads the URI as a bitmap scaled to fit a square of iconSize pixels, shows
                    // the placeholder drawable while loading, and shows the item's resource icon
                    // on error.
                    RequestBuilder rb = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.asBitmap().load(item.iconUri).fitCenter()).placeholder(R.drawable.bottom_navigation_placeholder)).override(iconSize, iconSize)).error(item.iconRes);
                    rb.into(new BottomNavigationView$MaterialInternalImpl$2(this, context, item, menuItem, title));
                }
                ++index;
            }
        }

        @Override
        public final void setSelectedItemId(int position) {
            // setSelectedItemId on the Material view acts like a tap and notifies its listener, so
            // re-selecting the current item is skipped.
            if (this.bottomNavigationView.getSelectedItemId() == position) {
                return;
            }
            this.bottomNavigationView.setSelectedItemId(position);
        }

        @Override
        public final void setItemColors(ColorStateList colorsText, ColorStateList colorsIcons) {
            this.bottomNavigationView.setItemTextColor(colorsText);
            this.bottomNavigationView.setItemIconTintList(colorsIcons);
        }
    }

    /**
     * Value describing one navigation entry: a resource icon, an optional remote icon URI that
     * takes precedence when set, and a title.
     */
    public static class MenuItem {
        final int iconRes;
        final Uri iconUri;
        final CharSequence title;

        public MenuItem(int icon, Uri uri, CharSequence title) {
            this.iconRes = icon;
            this.iconUri = uri;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BottomNavigationView.MenuItem)) return false;

            BottomNavigationView.MenuItem menuItem = (BottomNavigationView.MenuItem) o;

            if (this.iconRes != menuItem.iconRes)
                return false;
            // URIs are compared null-safely, so two null URIs count as equal.
            if (this.iconUri != null ? !this.iconUri.equals(menuItem.iconUri) : menuItem.iconUri != null)
                return false;
            // The title is dereferenced here and in hashCode, so items must have a non-null title.
            return this.title.equals(menuItem.title);
        }

        @Override
        public int hashCode() {
            int result = this.iconRes;
            result = 31 * result + (this.iconUri != null ? this.iconUri.hashCode() : 0);
            result = 31 * result + this.title.hashCode();
            return result;
        }
    }

    public interface OnNavigationItemSelectedListener {
        /**
         * menuId is the index the item had in the array given to setItems.
         */
        boolean onNavigationItemSelected(int menuId);
    }
}
