/*
 * Loads every tab row that passes DbHelper's tabs selection, sorted by _order, and turns each row
 * into a Tab. The cursor is registered on the tab notification URI so tab changes can reload the
 * list, and the DbHelper is created once and reused across loads.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.wastickers.provider.WAWhitelistCheck;

import java.util.ArrayList;
import java.util.List;

public class TabsCursorLoader extends BasicCursorDataLoader<List<Tab>> {

    private volatile DbHelper dbHelper;

    public TabsCursorLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor createCursor() {
        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper : (this.dbHelper = new DbHelper(getContext()));
        Cursor cursor = dbHelper.dbImpl.getReadableDatabase().query("tabs", null, dbHelper.getTabsSelection(), null, null, null, "_order");
        cursor.setNotificationUri(dbHelper.context.getContentResolver(), DbHelper.tabUri);
        return cursor;
    }

    @Override
    public final List<Tab> buildResult(Cursor cursor) {
        // The column index is built once from the cursor and shared by all rows; an empty cursor
        // gives an empty list, never null.
        List<Tab> list = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            final ColumnIndex.Tab indexTab = new ColumnIndex.Tab(cursor);
            do {
                final Tab tab = new Tab(getContext(), cursor, indexTab);
                // A WHATSAPP_STICKER tab is kept only when isAnyWhatsAppEnabled reports true. Tabs of
                // every other type are always kept.
                if(tab.type != Tab.WHATSAPP_STICKER || WAWhitelistCheck.isAnyWhatsAppEnabled(getContext().getPackageManager())) {
                    list.add(tab);
                }
            } while (cursor.moveToNext());
        }
        return list;
    }
}
