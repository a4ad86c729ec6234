package com.norvenia.photolab.db;

import android.database.Cursor;

import androidx.annotation.NonNull;

/**
 * Holds a group cursor's column positions. Each field is -1 when the cursor has neither the
 * g_-prefixed column nor the plain one.
 */
public class ColumnIndex$Category {
    /**
     * group properties
     */
    public final int id;
    public final int title;
    public final int type;
    public final int newCount;
    public final int preview;
    public final int legacyId;
    public final int extras;

    ColumnIndex$Category(Cursor c) {
        id = findColumn(c, "_id");
        title = findColumn(c, "title");
        type = findColumn(c, "type");
        newCount = findColumn(c, "new_count");
        preview = findColumn(c, "preview");
        legacyId = findColumn(c, "legacy_id");
        extras = findColumn(c, "extras");
    }

    // prefers the "g_" aliased group column, falls back to the plain column name
    private static int findColumn(@NonNull Cursor c, String name) {
        int res = c.getColumnIndex("g_" + name);
        if(res == -1) {
            res = c.getColumnIndex(name);
        }
        return res;
    }
}
