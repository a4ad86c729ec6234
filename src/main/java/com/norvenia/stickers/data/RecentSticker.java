package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norvenia.stickers.utils.Utils;

import java.io.Closeable;

/**
 * close() does nothing, because the database helper is a shared singleton.
 */
public class RecentSticker implements Closeable {

    final Context context;
    final DbStickers db;

    static final Uri recentUri = Utils.getContentUri("recent_sticker");

    public RecentSticker(Context context) {
        this.context = context.getApplicationContext();
        this.db = DbStickers.getInstance(context);
    }

    @Override
    public void close() {
    }

    /**
     * Writes on a new thread. A repeated uri replaces its row and gets a fresh default date, so it
     * moves to the top of the recent list. Then recentUri is notified, so cursors from
     * RecentStickerImpl.query reload.
     */
    public final void add(final Uri uri) {
        final RecentSticker recentImage = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = recentImage.db.getWritableDatabase();
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("uri", uri.toString());
                db.insertWithOnConflict("recent_sticker", null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                recentImage.context.getContentResolver()
                        .notifyChange(RecentSticker.recentUri, null);
            }
        }).start();
    }
}
