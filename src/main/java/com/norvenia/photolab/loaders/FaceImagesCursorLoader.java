/*
 * Loads detected-face image rows from the face table of FacesSource, newest first. It returns an
 * empty images cursor when storage permission is missing.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;

public class FaceImagesCursorLoader extends BasicCursorLoader {
    public FaceImagesCursorLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor loadCursor() {
        Cursor cursor;
        // Without permission, the result is still a valid empty cursor, because loadInBackground
        // calls getCount and registers an observer on it.
        if (!PermissionHelper.hasStoragePermission(getContext())) {
            cursor = Utils.emptyCursorFor(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            FacesSource facesSource = FacesSource.getInstance(getContext());
            SQLiteDatabase db = facesSource.dbImpl.getReadableDatabase();
            String table = "face";
            String selection = "face_detection == 1";
            String orderBy = "datetaken DESC";
            // Requests all columns of rows with face_detection 1, ordered by datetaken descending.
            cursor = db.query(table, null,
                    selection, null,
                    null, null, orderBy);
            // Tied to FACE_URI so changes to the face table reload this loader through the
            // observer registered in loadInBackground().

            cursor.setNotificationUri(facesSource.context.getContentResolver(), FacesSource.FACE_URI);
        }
        return cursor;
    }
}
