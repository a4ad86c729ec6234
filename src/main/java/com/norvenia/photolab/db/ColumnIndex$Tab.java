package com.norvenia.photolab.db;

import android.database.Cursor;

public class ColumnIndex$Tab {

    public final int id;
    public final int title;
    public final int type;
    public final int legacyId;
    public final int icon;
    public final int promoInApp;
    public final int theme;

    /**
     * Each field holds its column's position in the tab cursor, or -1 when the cursor lacks that
     * column.
     */
    public ColumnIndex$Tab(Cursor cursor){
        id = cursor.getColumnIndex("_id");
        title = cursor.getColumnIndex("title");
        type = cursor.getColumnIndex("type");
        legacyId = cursor.getColumnIndex("legacy_id");
        icon = cursor.getColumnIndex("icon");
        promoInApp = cursor.getColumnIndex("promo_in_app");
        theme = cursor.getColumnIndex("theme");
    }
}
