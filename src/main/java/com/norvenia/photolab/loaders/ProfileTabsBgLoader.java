/*
 * Looks up one tab row by id, within DbHelper's tabs selection, and returns the toolbar color of
 * that tab's theme. The cursor is tied to the tab notification URI, so tab changes can reload it.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;

public class ProfileTabsBgLoader extends BasicCursorDataLoader<Integer> {

    private final int tabId;
    private volatile DbHelper dbHelper;

    public ProfileTabsBgLoader(Context context, int tabId) {
        super(context);
        this.tabId = tabId;
    }

    @Override
    public final Cursor createCursor() {
        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper : (this.dbHelper = new DbHelper(getContext()));
        final String tabsSelection = dbHelper.getTabsSelection();
        // Example: tabId 5 with an empty tabs selection gives "_id=5"; otherwise "_id=5 AND "
        // followed by that selection.
        final String selection = "_id=" + tabId + (Utils.isEmpty(tabsSelection) ? "" : " AND " + tabsSelection);
        Cursor cursor = dbHelper.dbImpl.getReadableDatabase().query("tabs", null, selection, null, null, null, "_order");
        cursor.setNotificationUri(dbHelper.context.getContentResolver(), DbHelper.tabUri);
        return cursor;
    }

    @Override
    public final Integer buildResult(Cursor cursor) {
        if(cursor.moveToFirst()) {
            final ColumnIndex.Tab tabIndex = new ColumnIndex.Tab(cursor);
            return new Tab(getContext(), cursor, tabIndex).theme.toolbarColor;
        }
        // Null when no row matches, for example when the tabs selection excludes this id.
        return null;
    }
}
