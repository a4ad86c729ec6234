/*
 * Single process-wide helper for stickers.db. It creates the recent_sticker table directly and the
 * inapp, collection and group tables from the sticker_collection.sql asset. An upgrade rebuilds
 * only the asset-defined tables inside a transaction, so recent stickers survive, and then starts
 * a sticker sync.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvenia.stickers.sync.SyncStickerService;

import java.util.Locale;

class DbStickers extends AbsDbImpl {
    private volatile static DbStickers instance = null;

    private DbStickers(Context context) {
        super(context, "stickers.db");
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance. It is bound to
     * the application context, so no activity is held.
     */
    public static DbStickers getInstance(Context context) {
        if (instance == null) {
            synchronized (DbStickers.class) {
                if (instance == null) {
                    instance = new DbStickers(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        dropTables(db);

        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent_sticker"));
        // uri is UNIQUE, so RecentSticker's replace-on-conflict insert keeps one row per sticker.
        // date defaults to the current epoch time in milliseconds, which is the column the recent
        // list sorts on.
        db.execSQL("CREATE TABLE " + "recent_sticker" + " ("
                + "_id " + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri TEXT NOT NULL UNIQUE,"
                + "date" + " LARGEINT DEFAULT (CAST(strftime('%s','now')*1000 as LARGEINT))"
                + ")");

        runCreateScript(db, "sticker_collection.sql");
    }

    private static void dropTables(SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "inapp"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "sticker_collection"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "sticker_collection_group"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DbStickers", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        boolean upgraded = false;
        try {
            db.beginTransaction();
            dropTables(db);
            runCreateScript(db, "sticker_collection.sql");
            db.setTransactionSuccessful();
            upgraded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // onCreate also drops and recreates recent_sticker, so recent history is lost only when
        // the transactional rebuild above threw.
        if (!upgraded) {
            onCreate(db);
        }
        SyncStickerService.startSync();
    }
}
