/*
 * Loads the groups table as a Cursor sorted by _order, using a DbHelper created on the first load
 * and reused afterwards. The cursor's notification URI is categoryUri, so changes notified there
 * reach the cursor's observers.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;

public class GroupsCursorLoader extends BasicCursorLoader {
    private volatile DbHelper dbHelper;

    public GroupsCursorLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor loadCursor() {
        // Reads the volatile field into a local once, so the null check and the query use the same
        // instance.
        DbHelper dbHelper = this.dbHelper;
        if (dbHelper == null) {
            dbHelper = this.dbHelper = new DbHelper(getContext());
        }

        final Cursor cursor = dbHelper.dbImpl.getReadableDatabase().query("groups", null, null, null, null, null, "_order");
        cursor.setNotificationUri(dbHelper.context.getContentResolver(), DbHelper.categoryUri);
        return cursor;
    }
}
