/*
 * Glide target for one remote navigation icon. Each load callback sets the Material menu item's
 * icon to the matching drawable and writes back the title that setItems blanked before starting
 * the load. Every callback does nothing once the captured context is dead, so a load that finishes
 * after its screen is gone never touches the menu.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.photolab.utils.Utils;

class BottomNavigationView$MaterialInternalImpl$2
        extends CustomTarget {
    final BottomNavigationView.MaterialInternalImpl impl;
    final Context context;
    final BottomNavigationView.MenuItem item;
    final MenuItem menuItem;
    final CharSequence title;

    BottomNavigationView$MaterialInternalImpl$2(BottomNavigationView.MaterialInternalImpl impl, Context context, BottomNavigationView.MenuItem item, MenuItem menuItem, CharSequence title) {
        super();
        this.impl = impl;
        this.context = context;
        this.item = item;
        this.menuItem = menuItem;
        this.title = title;
    }

    // loaded bitmap
    @Override
    public final void onResourceReady(Object resource, Transition transition) {
        Bitmap image = (Bitmap) resource;
        if (Utils.isContextDead(this.context)) {
            return;
        }
        BitmapDrawable drawableImage = new BitmapDrawable(this.context.getResources(), image);
        this.setIconAndTitle(drawableImage);
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
        if (Utils.isContextDead(this.context)) {
            return;
        }
        this.setIconAndTitle(placeholder);
    }

    // falls back to the item's resource icon
    @Override
    public final void onLoadFailed(Drawable placeholder) {
        if (Utils.isContextDead(this.context)) {
            return;
        }
        // Glide's placeholder argument is replaced by the item's resource icon, so a failed
        // download shows the same icon that an item without a URI would.
        placeholder = this.context.getResources().getDrawable(this.item.iconRes);
        this.setIconAndTitle(placeholder);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        if (Utils.isContextDead(this.context)) {
            return;
        }
        // The placeholder Glide passes here may be null, which leaves the item without an icon.
        this.setIconAndTitle(placeholder);
    }

    private void setIconAndTitle(Drawable image) {
        this.menuItem.setIcon(image);
        this.menuItem.setTitle(this.title);
    }
}
