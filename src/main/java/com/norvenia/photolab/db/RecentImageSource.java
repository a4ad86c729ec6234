/*
 * Keeps the "recent" images table: each row is keyed by an image URI string in _id, carries the
 * local file, original and uploaded sizes, an upload URI, a date, a hidden flag and an "iws" list
 * of identifiers joined by "|". A single shared instance reads and writes through DbImpl; the
 * methods that write, and the two list queries, hold the instance lock so that a query is not run
 * while one of them is writing. The list queries exclude hidden rows, sort newest date first,
 * left-join "face" on face.uri = recent._id to add face_detection, and register their cursors on
 * RECENT_URI, which the writing methods notify after a change.
 */
package com.norvenia.photolab.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;

import java.io.Closeable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentImageSource implements Closeable {

    public static final Uri RECENT_URI = Utils.toContentUri("recent_ui");
    /**
     * Column order here fixes the cursor positions used by checkFaceFlags; face_detection follows
     * at index 7 and, in queryRecents, iws at index 8.
     */
    private static final String RECENT_PROJECTION[] = new String[]{"_id", "uri", "file", "original_width", "original_height", "upload_width", "upload_height"};
    private static final String TAG = Utils.getLogTag(RecentImageSource.class);

    /**
     * Only the application context is kept, which is why the static reference is marked as
     * acceptable.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile RecentImageSource instance;

    public final Context context;
    public final DbImpl dbImpl;

    private RecentImageSource(Context context) {
        this.context = context.getApplicationContext();
        this.dbImpl = DbImpl.getInstance(this.context);
    }

    /**
     * Double-checked locking on the static TAG string; the volatile field ensures other threads
     * see the constructed instance.
     */
    public static RecentImageSource getInstance(Context context) {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new RecentImageSource(context);
                }
            }
        }
        return instance;
    }

    /**
     * Moves an existing recent record to the top of the list.
     *
     * @param uploadUri - recent record id
     * @param iws       - identifier appended to the record's iws list
     **/
    public final void recordChoice(Uri uploadUri, String iws) {
        // Always refreshes the date to the current UTC time, which moves the row to the top of the
        // date-descending list queries.
        final ContentValues values = new ContentValues(3);

        values.put("date", DbHelper.nowUtcString());

        final SQLiteDatabase database = dbImpl.getWritableDatabase();
        // The read of the old iws and the update are done under one lock so that two concurrent
        // calls cannot each read the same old list and drop the other's identifier.
        synchronized (this) {
            Cursor cursor = null;
            String prevIWS;
            try {
                cursor = database.query("recent",
                        new String[]{"file",
                                "iws"
                        },
                        "_id=?",
                        new String[]{uploadUri.toString()}, null, null, null);

                // A row with no local file becomes hidden (1), one with a file becomes visible
                // (0). When no row exists the update below matches nothing.
                if (cursor != null && cursor.moveToFirst()) {
                    //set hidden
                    values.put("is_hidden",
                            cursor.isNull(0) ? 1 : 0);
                    prevIWS = cursor.getString(1);
                } else {
                    prevIWS = null;
                }
            } finally {
                Utils.closeCursor(cursor);
            }

            if (!Utils.isTextEmpty(iws)) {
                if (Utils.isTextEmpty(prevIWS)) {
                    values.put("iws", iws);
                } else {
                    // Merging uses a substring test: with prevIWS "a|b", iws "c" yields "a|b|c"
                    // and iws "b" leaves it unchanged; because it is a substring test, "a" is also
                    // skipped when prevIWS is "ab".
                    if (!prevIWS.contains(iws)) {
                        values.put("iws", prevIWS + "|" + iws);
                    }
                }
            }

            int count = database.update("recent", values,
                    "_id=?", new String[]{uploadUri.toString()});

            // Observers are notified only when exactly one row was updated.
            if (1 == count) {
                context.getContentResolver().notifyChange(RECENT_URI, null);
            } else {
                // nothing to update
                new StringBuilder("chosen(").append(uploadUri).append(") nothing to update");
            }
        }
    }

    /**
     * Inserts a new hidden row for uri. When a row with that _id already exists, CONFLICT_IGNORE
     * makes insertWithOnConflict return -1, so the existing row is refreshed through recordChoice
     * instead, which also merges iws and resets the hidden flag from its file column.
     */
    public final void addHiddenRecent(Uri uri, String iws) {
        ContentValues values = new ContentValues(4);
        values.put("_id", uri.toString());
        values.put("date", DbHelper.nowUtcString());
        values.put("is_hidden", 1);

        if (!Utils.isTextEmpty(iws)) {
            values.put("iws", iws);
        }

        SQLiteDatabase database = dbImpl.getWritableDatabase();
        boolean result = 0 <= database.insertWithOnConflict("recent",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (!result) {
            recordChoice(uri, iws);
        }
    }

    /**
     * With an empty iws the query returns only visible rows whose iws is NULL; otherwise it
     * returns rows whose iws contains the text anywhere, e.g. "x" matches "a|x|b". A non-null
     * limit caps the row count. The columns are RECENT_PROJECTION then face_detection, with no iws
     * column.
     */
    public final Cursor queryRecentsByIws(String iws, Integer limit) {
        SQLiteDatabase database = dbImpl.getReadableDatabase();

        final boolean all = Utils.isTextEmpty(iws);
        String likeIWS = all ? "iws" + " IS NULL" :
                "iws" + " LIKE ?";
        String[] selectionArgs = all ? null : new String[]{"%" + iws + "%"};

        StringBuilder query = new StringBuilder()
                .append("select r.").append(TextUtils.join(", r.", RECENT_PROJECTION))
                .append(", f.").append("face_detection")
                .append(" from ").append("recent").append(" as r")
                .append(" left join ").append("face").append(" as f")
                .append(" on ").append("f.").append("uri").append("=r.").append("_id")
                .append(" where NOT(r.").append("is_hidden").append(")")
                .append(" and r.").append(likeIWS)
                .append(" order by ").append("r.").append("date").append(" DESC");

        if (limit != null) {
            query.append(" limit ").append(limit);
        }
        query.append(';');

        synchronized (RecentImageSource.this) {
            Cursor result = database.rawQuery(query.toString(), selectionArgs);
            // Loaders holding this cursor are told to requery when RECENT_URI is notified by the
            // writing methods.
            result.setNotificationUri(context.getContentResolver(), RECENT_URI);
            return result;
        }
    }

    /**
     * Same join, filter and order as queryRecentsByIws without the iws filter or limit, but it
     * also appends r.iws as the last column, which checkFaceFlags relies on.
     */
    public final Cursor queryRecents() {
        SQLiteDatabase database = dbImpl.getReadableDatabase();

        final StringBuilder query = new StringBuilder()
                .append("select r.").append(TextUtils.join(", r.", RECENT_PROJECTION))
                .append(", f.").append("face_detection").append(", r.").append("iws")
                .append(" from ").append("recent").append(" as r")
                .append(" left join ").append("face").append(" as f")
                .append(" on ").append("f.").append("uri").append("=r.").append("_id")
                .append(" where NOT(r.").append("is_hidden").append(")")
                .append(" order by ").append("r.").append("date").append(" DESC")
                .append(';');

        synchronized (RecentImageSource.this) {
            Cursor result = database.rawQuery(query.toString(), null);
            result.setNotificationUri(context.getContentResolver(), RECENT_URI);
            return result;
        }
    }

    /**
     * Expects a cursor shaped like the one from queryRecents. Scans rows whose iws is null or
     * empty: the first such row sets withoutFaceFlags, and one of them with face_detection equal
     * to 1 also sets withFaceFlags and stops the scan. An empty or null cursor yields (false,
     * false). The cursor is left moved, so callers must reposition it.
     */
    public static Pair<Boolean, Boolean> checkFaceFlags(Cursor cursor) {
        boolean withoutFaceFlags = false;
        boolean withFaceFlags = false;
        if (cursor != null && cursor.moveToFirst()) {
            // columns after the projection: face_detection, then iws
            int faceCheckIndex = RECENT_PROJECTION.length + 1;
            int faceCheckCountForInfo = RECENT_PROJECTION.length;
            do {
                if (cursor.isNull(faceCheckIndex) || Utils.isTextEmpty(cursor.getString(faceCheckIndex))) {
                    if (cursor.getInt(faceCheckCountForInfo) == 1) {
                        withoutFaceFlags = true;
                        withFaceFlags = true;
                        break;
                    }
                    withoutFaceFlags = true;
                }
            } while (cursor.moveToNext());
        } else {
            withoutFaceFlags = false;
            withFaceFlags = false;
        }
        return Pair.create(withoutFaceFlags, withFaceFlags);
    }

    /**
     * Returns the local file URI and original size for a recent row, with -1 for a NULL width or
     * height. Returns null when the row is missing, its file is empty, or any error is thrown; a
     * file string that does not parse becomes Uri.EMPTY.
     */
    public final SizedImageUri getRecentImage(Uri uri) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = dbImpl.getReadableDatabase();
            cursor = database.query("recent",
                    new String[]{"file", "original_width", "original_height"},
                    "_id=?", new String[]{uri.toString()}, null, null, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                String recent = cursor.getString(cursor.getColumnIndex("file"));
                if (!Utils.isTextEmpty(recent)) {
                    Uri fileUri;
                    if (Utils.isTextEmpty(recent) || (fileUri = Utils.parseUri(recent)) == null) {
                        fileUri = Uri.EMPTY;
                    }
                    int widthIndex = cursor.getColumnIndex("original_width");
                    int heightIndex = cursor.getColumnIndex("original_height");
                    int width = (cursor.getType(widthIndex) == Cursor.FIELD_TYPE_NULL) ? -1 : cursor.getInt(widthIndex);
                    int height = (cursor.getType(heightIndex) != Cursor.FIELD_TYPE_NULL) ? cursor.getInt(heightIndex) : -1;
                    return new SizedImageUri(fileUri, new Size(width, height));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursor(cursor);
        }

        return null;
    }

    /**
     * Returns the upload URI and upload size only when upload_date is not earlier than SQLite's
     * date('now','-1 day'), which compares the stored text with yesterday's UTC date. It returns
     * null when the row is missing or older, its uri column is empty or cleared by clearUploadUri,
     * or an error occurs.
     */
    public final SizedImageUri getUploadedImage(Uri uri) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = dbImpl.getReadableDatabase();
            cursor = database.query("recent",
                    new String[]{"uri", "upload_width", "upload_height"},
                    "_id=? and upload_date >= date('now','-1 day')", new String[]{uri.toString()},
                    null, null, "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                final Uri uploadUri = Utils.parseUri(cursor.getString(cursor.getColumnIndex("uri")));
                if (!Utils.isUriEmpty(uploadUri)) {
                    int widthIndex = cursor.getColumnIndex("upload_width");
                    int heightIndex = cursor.getColumnIndex("upload_height");
                    int width = (cursor.getType(widthIndex) == Cursor.FIELD_TYPE_NULL) ? -1 : cursor.getInt(widthIndex);
                    int height = (cursor.getType(heightIndex) != Cursor.FIELD_TYPE_NULL) ? cursor.getInt(heightIndex) : -1;
                    return new SizedImageUri(uploadUri, new Size(width, height));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursor(cursor);
        }

        return null;
    }


    /**
     * Hides each non-empty id and clears its iws, so the row drops out of both list queries. A
     * failure on one id is logged and the loop goes on to the next. Only ids that updated exactly
     * one row are counted and reported to analytics, by a hash of the id.
     */
    public final int hideRecents(String analyticsFromType, List<String> recentIds) {
        if (Utils.isListEmpty(recentIds)) {
            return 0;
        }

        ContentValues values = new ContentValues(2);
        values.put("is_hidden", 1);
        values.putNull("iws");

        final SQLiteDatabase database = dbImpl.getWritableDatabase();

        int count = 0;
        synchronized (this) {
            database.beginTransaction();
            try {
                for (String id : recentIds) {
                    try {
                        if (!Utils.isTextEmpty(id)) {
                            int updated = database.update("recent", values,
                                    "_id=?", new String[]{id});
                            if (1 == updated) {
                                count += updated;
                                AnalyticsEvent.recentImageHidden(context, analyticsFromType, Utils.md5Safe(id));
                            }
                        }
                    } catch (Throwable e) {
                        //ignore
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, context);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, context);
            } finally {
                // The transaction is committed only when at least one row changed; otherwise
                // ending it rolls back.
                if (count > 0) {
                    database.setTransactionSuccessful();
                }
                database.endTransaction();
            }

            if (count > 0) {
                context.getContentResolver().notifyChange(RECENT_URI, null);
            }
        }

        return count;
    }

    /**
     * Deletes every row whose _id or file column equals the given string, so either form of
     * identifier removes the record. Errors are printed and swallowed.
     */
    public final void removeRecent(Uri recentUri) {
        Log.v(TAG, "removeRecent:" + recentUri);

        SQLiteDatabase database = dbImpl.getWritableDatabase();

        try {
            String id = recentUri.toString();

            synchronized (this) {
                int count = database.delete("recent",
                        "? IN (" + "_id" + ", " + "file" + ")",
                        new String[]{id});
                // Observers are notified when at least one row was removed.
                if (count > 0) {
                    context.getContentResolver().notifyChange(RECENT_URI, null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes rows by file value in batches of 50 bound parameters within one transaction. For 120
     * ids, chunks = (120 + 49) / 50 = 3, covering indexes 0–49, 50–99 and 100–119. A failed batch
     * is logged and skipped; the transaction is committed and observers notified only when some
     * rows were deleted. Returns the number deleted.
     */
    public final int deleteRecents(List<String> fileIds) {
        final int count = fileIds.size();
        if (count <= 0) {
            return 0;
        }
        final SQLiteDatabase database = dbImpl.getWritableDatabase();

        final String WHERE_TEMPLATE = "file" + " IN (%s)";

        int chunkSize = 50;
        int chunks = (count + chunkSize - 1) / chunkSize;
        int res = 0;

        synchronized (this) {
            database.beginTransaction();

            try {
                for (int i = 0; i < chunks; ++i) {
                    int start = i * chunkSize;
                    int end = Math.min(count, start + chunkSize);
                    List<String> chunk = fileIds.subList(start, end);

                    try {
                        // Builds one "?" per id, e.g. "file IN (?, ?, ?)" for a chunk of three, so
                        // values are bound, not spliced into the SQL.
                        String where = String.format(Locale.US, WHERE_TEMPLATE,
                                TextUtils.join(", ", Collections.nCopies(chunk.size(), "?")));
                        int deleted = database.delete("recent",
                                where, chunk.toArray(new String[0]));
                        if (deleted > 0) {
                            res += deleted;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, context);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, context);
            } finally {
                if (res > 0) {
                    database.setTransactionSuccessful();
                }
                database.endTransaction();
                if (res > 0) {
                    context.getContentResolver().notifyChange(RECENT_URI, null);
                }
            }
        }
        Log.v(TAG, "Deleted " + res + "/" + count + " recents");
        return res;
    }

    /**
     * Sets the uri column to NULL on rows whose uri equals the given URI, after which
     * getUploadedImage returns null for them.
     */
    public final void clearUploadUri(Uri uri) {
        try {
            final String id = uri.toString();

            ContentValues values = new ContentValues(1);
            values.putNull("uri");

            final SQLiteDatabase database = dbImpl.getWritableDatabase();
            synchronized (this) {
                int count = database.update("recent", values,
                        "uri=?", new String[]{id});
                if (count > 0) {
                    context.getContentResolver().notifyChange(RECENT_URI, null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            AnalyticsUtils.logException(ex, context);
        }
    }

    /**
     * Does nothing; the database is reached through DbImpl.
     */
    @Override
    public void close() {

    }

    /**
     * Returns the row's date as epoch milliseconds via DbHelper.parseUtcDate, or -1 when the row
     * is missing, the date is empty or does not parse, or an error occurs.
     */
    public final long getRecentDate(Uri uri) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = dbImpl.getReadableDatabase();
            cursor = database.query("recent",
                    new String[]{"date"}, "_id=?",
                    new String[]{uri.toString()},
                    null,
                    null,
                    "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                String date = cursor.getString(cursor.getColumnIndex("date"));
                if (!Utils.isTextEmpty(date)) {
                    Date dbTime = DbHelper.parseUtcDate(date);
                    if (dbTime != null) {
                        return dbTime.getTime();
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            Utils.closeCursor(cursor);
        }
        return -1;
    }
}
