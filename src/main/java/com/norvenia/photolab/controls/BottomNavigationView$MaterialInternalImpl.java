package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

/**
 * Hosts a Material BottomNavigationView as the only child of the host view and routes its
 * selections to the given listener.
 */
public class BottomNavigationView$MaterialInternalImpl
implements BottomNavigationView$BottomNavigationInternal {
    com.google.android.material.bottomnavigation.BottomNavigationView bottomNavigationView;
    private final BottomNavigationView host;

    public BottomNavigationView$MaterialInternalImpl(BottomNavigationView view, BottomNavigationView$OnNavigationItemSelectedListener listener) {
        this.host = view;
        this.bottomNavigationView = new com.google.android.material.bottomnavigation.BottomNavigationView(this.host.getContext());
        Resources res = view.getResources();
        // These default selectors are the same ones BottomNavigationView.setTheme falls back to
        // when no theme colors are set.
        this.bottomNavigationView.setItemTextColor(ResourcesCompat.getColorStateList(res, R.color.feed_tab_text_selector, null));
        this.bottomNavigationView.setItemIconTintList(ResourcesCompat.getColorStateList(res, R.color.feed_tab_selector, null));
        this.bottomNavigationView.setItemBackgroundResource(R.drawable.default_borderless_selector);

        this.bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView$MaterialInternalImpl$1(this, listener));

        // Clears existing children so the Material view is the host's only child.
        view.removeAllViews();
        view.addView(this.bottomNavigationView);
    }

    /**
     * Rebuilds the menu from scratch, and items beyond getMaxItemCount are dropped. Each item's id
     * is its index, which setSelectedItemId and the listener rely on.
     */
    @Override
    public final void setItems(BottomNavigationView$MenuItem[] items) {
        Menu menu = this.bottomNavigationView.getMenu();
        menu.clear();

        int index = 0;
        final Context context = this.host.getContext();
        // 24dp icon size in pixels
        int iconSize = (int) TypedValue.applyDimension(1, 24.0f, this.host.getResources().getDisplayMetrics());

        RequestManager requestManager = Glide.with(context);
        while (index < items.length && index < this.bottomNavigationView.getMaxItemCount()) {
            final BottomNavigationView$MenuItem item = items[index];
            final CharSequence title = item.title;
            // The index serves as both item id and position.
            final MenuItem menuItem = menu.add(0, index, 0, title);
            MenuItemCompat.b(menuItem, title);
            // Items without an icon URI use the resource icon at once and keep their title.
            if (Utils.isUriEmpty(item.iconUri)) {
                menuItem.setIcon(item.iconRes);
            } else {
                // The title stays empty until the Glide target sets an icon and restores it.
                menuItem.setTitle("");
                // Loads the icon URI at the 24dp square size computed above.
                RequestBuilder rb = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.d().load(item.iconUri).h()).a(R.drawable.bottom_navigation_placeholder)).override(iconSize, iconSize)).b(item.iconRes);
                rb.into(new BottomNavigationView$MaterialInternalImpl$2(this, context, item, menuItem, title));
            }
            ++index;
        }
    }

    @Override
    public final void setSelectedItemId(int position) {
        // Only forwards real changes. Ids equal positions because setItems uses indices as ids.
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
