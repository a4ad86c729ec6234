/*
 * Loads the id and file path of every non-GIF image in external storage, newest taken first,
 * limited to one album when a bucket name is given.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.norvenia.photolab.utils.Utils;

public class AlbumImagesCursorLoader extends BasicCursorLoader {
    private final Context context;
    public final String bucketName;

    public AlbumImagesCursorLoader(Context context, String bucketName) {
        super(context);
        this.context = context;
        this.bucketName = bucketName;
    }

    @Override
    public final Cursor loadCursor() {
        try {
            boolean hasBucketName = !Utils.isEmptyText(bucketName);
            // Example: for "Camera" the selection is "bucket_display_name = ? AND mime_type !=
            // 'image/gif'" with args {"Camera"}. A null or empty name drops the first clause and
            // matches all albums.
            String selection = (hasBucketName ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? AND " : "")
                    + MediaStore.Images.ImageColumns.MIME_TYPE + " != 'image/gif'";
            // Binding the name as an argument keeps quotes in album names from breaking the SQL.
            String[] selectionArgs = hasBucketName ? new String[]{bucketName} : null;
            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            // Never returns null, since loadInBackground() calls getCount on the result. A null query result or

            // any exception yields an empty cursor.
            if (cursor == null) {
                cursor = Utils.emptyCursor(context);
            }
            return cursor;
        } catch (Throwable throwable) {
            return Utils.emptyCursor(context);
        }
    }
}
