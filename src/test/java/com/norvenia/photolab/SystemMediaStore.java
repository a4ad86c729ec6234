package com.norvenia.photolab;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The system's media provider (authority "media") as the host plays it: one table of the images
 * on shared storage, queried as the platform's provider does (the caller's selection wrapped in
 * parentheses), each row's file opened by its content URI, and a table of their thumbnails, which
 * holds none (a reader such as Glide then decodes the photo itself). AppHost registers it at the
 * start and adds the photos a run draws.
 */
public class SystemMediaStore extends ContentProvider {

    private SQLiteDatabase db;
    /**
     * The last id given, over the whole JVM: a device's provider never gives an id twice, and the app's
     * caches (Glide's, keyed by content URI) outlive the application of one test.
     */
    private static long lastId;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, orientation INTEGER"
                + " DEFAULT 0, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images");
        if (isItem(uri)) {
            builder.appendWhere("_id = " + ContentUris.parseId(uri));
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_data")) {
            String folder = row.containsKey("relative_path") ? row.getAsString("relative_path")
                    : Environment.DIRECTORY_PICTURES;
            File file = new File(new File(Environment.getExternalStorageDirectory(), folder),
                    row.getAsString("_display_name"));
            row.put("_data", file.getAbsolutePath());
        }
        File file = new File(row.getAsString("_data"));
        row.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("_id", ++lastId);
        long now = System.currentTimeMillis();
        if (!row.containsKey("datetaken")) row.put("datetaken", now);
        row.put("date_added", now / 1000);
        row.put("date_modified", now / 1000);
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("images", values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("images", where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("images", new String[]{"_data"}, "_id = " + ContentUris.parseId(uri),
                null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        String item = isItem(uri) ? "_id = " + ContentUris.parseId(uri) : null;
        if (selection == null || selection.isEmpty()) return item;
        return item == null ? selection : item + " AND (" + selection + ")";
    }
}
