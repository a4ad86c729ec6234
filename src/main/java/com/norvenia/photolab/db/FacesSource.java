/*
 * Stores and reads face-detection results for images in the "face" table, one row per image id,
 * and tells observers of FACE_URI when face rows are added or removed. A single shared instance,
 * made by getInstance, holds the application context and the DbImpl database helper used by every
 * call. insertFace writes or replaces a row, loadFaces reads them all along with the newest
 * dateTaken, findFaceByUri looks one up by its stored URI string, and deleteFaces removes a batch
 * in one transaction. FaceImage turns a cursor row into fields by column position.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;

import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.sql.Timestamp;

public class FacesSource {

    public static final Uri FACE_URI = Utils.toContentUri("face");
    private static final String TAG = Utils.getLogTag(FacesSource.class);
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile FacesSource instance;

    public final DbImpl dbImpl;
    public final Context context;

    private FacesSource(Context context) {
        this.context = context.getApplicationContext();
        dbImpl = DbImpl.getInstance(context);
    }

    public static FacesSource getInstance(Context context) {
        if (instance == null) {
            synchronized (FacesSource.class) {
                if (instance == null) {
                    instance = new FacesSource(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * CONFLICT_REPLACE means an existing row with the same _id is overwritten rather than
     * rejected. The result is true when insertWithOnConflict returns a row id (0 or more) and
     * false on -1.
     */
    public final boolean insertFace(int id, String path, boolean hasFace, int type, long dateTaken, long dateModified) {
        ContentValues values = new ContentValues(6);
        values.put("_id", id);
        // The path is stored as a file: URI string, so findFaceByUri must be given that same form
        // to match.
        values.put("uri", Uri.fromFile(new File(path)).toString());
        values.put("face_detection", hasFace);
        values.put("type", type);
        values.put("datetaken", dateTaken);
        values.put("date_modified", dateModified);

        SQLiteDatabase database = dbImpl.getWritableDatabase();
        boolean result = 0
                <= database.insertWithOnConflict(
                "face", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Observers are notified only when a face was found, so a row that records no face, even
        // one replacing a face row, sends no change notice.
        if (hasFace) {
            context.getContentResolver().notifyChange(FACE_URI, null);
        }
        return result;
    }

    /**
     * Returns all face rows keyed by id, paired with the largest dateTaken seen. On an empty table
     * the map is empty and the date is 0.
     */
    public final Pair<SparseArray<FacesSource.FaceImage>, Long> loadFaces() {
        SQLiteDatabase database = dbImpl.getReadableDatabase();
        Cursor cursor = database.query("face", null, null, null, null, null, null);
        SparseArray<FacesSource.FaceImage> faces = new SparseArray<>();
        long maxDate = 0;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FacesSource.FaceImage item = new FacesSource.FaceImage(cursor);
                    if (maxDate < item.dateTaken) {
                        maxDate = item.dateTaken;
                    }
                    faces.append(item.id, item);
                } while (cursor.moveToNext());
            }
        } finally {
            Utils.closeCursor(cursor);
        }
        return Pair.create(faces, maxDate);
    }

    /**
     * Returns the first row whose uri column equals uri.toString(), or null when there is none.
     */
    public final FacesSource.FaceImage findFaceByUri(Uri uri) {
        SQLiteDatabase database = dbImpl.getReadableDatabase();
        Cursor cursor = database.query("face", null, "uri == ?", new String[]{uri.toString()}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new FacesSource.FaceImage(cursor);
            }
        } finally {
            Utils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Deletes one row per map entry, by the id stored in each FaceImage, inside one transaction.
     * An empty map deletes nothing and sends no notice.
     */
    public final int deleteFaces(SparseArray<FacesSource.FaceImage> faces) {
        int result = 0;

        SQLiteDatabase database = dbImpl.getWritableDatabase();
        String[] selectionArgs = new String[1];
        try {
            database.beginTransaction();
            for (int i = 0; i < faces.size(); i++) {
                int id = faces.keyAt(i);
                selectionArgs[0] = Integer.toString(faces.get(id).id);
                result += database.delete("face", "_id==?", selectionArgs);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (result > 0) {
            context.getContentResolver().notifyChange(FACE_URI, null);
        }
        return result;
    }

    public static class FaceImage {
       public int id;
       public String path;
       public boolean detected;
       public int type;
       public long dateTaken;
       public long dateModified;

       /**
        * Reads columns by position, so the cursor must hold _id, uri, face_detection, type,
        * datetaken, date_modified in that order, as a full-table query on "face" gives when the
        * table declares them in that order.
        */
       public FaceImage(Cursor cursor) {
          this.id = cursor.getInt(0);
          // Holds the uri column string, not a plain file path.
          this.path = cursor.getString(1);
          // Any stored value other than 1 reads as no face detected.
          this.detected = cursor.getInt(2) == 1;
          this.type = cursor.getInt(3);
          this.dateTaken = cursor.getLong(4);
          this.dateModified = cursor.getLong(5);
       }

       @Override
       public String toString() {
          // dateTaken is used directly as milliseconds, unlike dateModified below.
          Timestamp dateTakenStamp = new Timestamp(this.dateTaken);
          // dateModified is stored in seconds
          Timestamp dateModifiedStamp = new Timestamp(this.dateModified * 1000L);
          return "FaceImage{id=" + this.id + ", pathUrl=\'" + this.path + '\'' + ", detected=" + this.detected + ", type=" + this.type + ", dateTaken=" + dateTakenStamp + ", dateModified=" + dateModifiedStamp + '}';
       }
    }
}
