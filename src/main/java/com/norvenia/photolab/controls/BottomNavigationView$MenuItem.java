package com.norvenia.photolab.controls;

import android.net.Uri;

/**
 * One tab entry: a resource icon, an optional remote icon URI and a title.
 */
public class BottomNavigationView$MenuItem {
    final int iconRes;
    final Uri iconUri;
    final CharSequence title;

    public BottomNavigationView$MenuItem(int icon, Uri uri, CharSequence title) {
        this.iconRes = icon;
        this.iconUri = uri;
        this.title = title;
    }

    /**
     * Two items are equal when the icon resource, the URI (null matching null) and the title all
     * match. hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BottomNavigationView$MenuItem)) return false;

        BottomNavigationView$MenuItem menuItem = (BottomNavigationView$MenuItem) o;

        if (this.iconRes != menuItem.iconRes)
            return false;
        if (this.iconUri != null ? !this.iconUri.equals(menuItem.iconUri) : menuItem.iconUri != null)
            return false;
        return this.title.equals(menuItem.title);
    }

    @Override
    public int hashCode() {
        // A null URI contributes 0, e.g. iconRes 5 with no URI starts the title step from 155.
        int result = this.iconRes;
        result = 31 * result + (this.iconUri != null ? this.iconUri.hashCode() : 0);
        result = 31 * result + this.title.hashCode();
        return result;
    }
}
