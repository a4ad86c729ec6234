package com.norvenia.photolab.db;

import android.database.Cursor;

public class ColumnIndex$RecentPublic {

    private static volatile ColumnIndex$RecentPublic singleton;

    /**
     * Double-checked lazy singleton that locks on DbImpl.class. Positions come from the first
     * cursor passed and are reused for every later cursor, so all cursors must share that column
     * layout.
     */
    public static ColumnIndex$RecentPublic getInstance(Cursor cursor) {

        ColumnIndex$RecentPublic localInstance = singleton;
        if (localInstance == null) {
            synchronized (DbImpl.class) {
                localInstance = singleton;
                if (localInstance == null) {
                    singleton = localInstance = new ColumnIndex$RecentPublic(cursor);
                }
            }
        }

        return localInstance;
    }

    public final int id;
    public final int uri;
    public final int file;
    public final int originalWidth;
    public final int originalHeight;
    public final int uploadWidth;
    public final int uploadHeight;

    private ColumnIndex$RecentPublic(Cursor c) {
        id = c.getColumnIndex("_id");
        uri = c.getColumnIndex("uri");
        file = c.getColumnIndex("file");
        originalWidth = c.getColumnIndex("original_width");
        originalHeight = c.getColumnIndex("original_height");
        uploadWidth = c.getColumnIndex("upload_width");
        uploadHeight = c.getColumnIndex("upload_height");
    }
}
