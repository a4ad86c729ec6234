/*
 * Builds the album list for an image picker as one merged cursor. It holds an optional Google
 * Photos entry, then one summary row over all non-GIF images, then one row per bucket display name
 * with its image count, newest album first. BasicCursorLoader calls loadCursor on its background
 * thread. Every part uses PROJECTION's four columns so MergeCursor can stack them, and callers
 * find the Google Photos row with isGooglePhotosRow.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.List;

public class AlbumCursorLoader extends BasicCursorLoader {
    public static final String TAG = Utils.getTag(AlbumCursorLoader.class);
    /**
     * Column order matters: isGooglePhotosRow reads index 3 (_id), and the GROUP BY (2 in the
     * selection refers to the second column, bucket_display_name.
     */
    private static final String[] PROJECTION = {
            "bucket_id",
            "bucket_display_name",
            "COUNT(*) as images_count",
            "_id",
    };

    public AlbumCursorLoader(Context context) {
        super(context);
    }

    /**
     * The Google Photos row is marked with Integer.MIN_VALUE in the _id column.
     */
    public static boolean isGooglePhotosRow(Cursor cursor) {
        int status = cursor.getInt(3);
        return status == Integer.MIN_VALUE;
    }

    /**
     * The image pick that the Google Photos row stands for. EXTRA_LOCAL_ONLY false also allows
     * items that are not on the device.
     */
    public static Intent createGooglePhotosIntent() {
        return new Intent()
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, false)

                .setAction(Intent.ACTION_GET_CONTENT)
                .setPackage("com.google.android.apps.photos");
    }

    @Override
    public final Cursor loadCursor() {
        Cursor cursor = null;
        ContentResolver contentResolver = getContext().getContentResolver();

        Cursor gPhotos = null;

        // Asks whether the Google Photos package can serve an image pick.
        Intent openPhotos = createGooglePhotosIntent();

        // setPackage limits the match to that one package, so the list is empty when it has no
        // matching activity, and then no Google Photos row is added.
        List<ResolveInfo> resolveInfoList = getContext().getPackageManager()
                .queryIntentActivities(openPhotos, PackageManager.MATCH_DEFAULT_ONLY);
        if (!Utils.isEmpty(resolveInfoList)) {
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            if (resolveInfo != null) {
                PackageManager pm = getContext().getPackageManager();
                String packageName = resolveInfo.activityInfo != null ? resolveInfo.activityInfo.packageName : null;
                final int iconResId = resolveInfo.getIconResource();
                String iconUri = "";
                if (iconResId != 0 && packageName != null) {
                    iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + packageName + "/" + iconResId;
                }

                // Values follow PROJECTION: icon URI, app label, a count of 0 and the
                // Integer.MIN_VALUE marker.
                gPhotos = new MatrixCursor(PROJECTION, 1);
                ((MatrixCursor) gPhotos).addRow(new Object[]{
                        iconUri,
                        resolveInfo.loadLabel(pm),
                        0,
                        Integer.MIN_VALUE
                });
            }
        }

        Cursor all = null;

        try {
            Uri cUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The string closes the WHERE clause with ')' and appends GROUP BY (2, whose
            // parenthesis is balanced only if the query wraps the selection in parentheses. The
            // result is one row per bucket_display_name that counts its non-GIF images.
            String selection = MediaStore.Images.Media.MIME_TYPE + " != 'image/gif') GROUP BY (" + 2;

            cursor = contentResolver.query(cUri, PROJECTION, selection, null,
                    "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

            // Uses the same selection, with a constant in both name columns, so grouping on column
            // 2 collapses every non-GIF image into one row whose images_count is the total.
            all = contentResolver.query(cUri, new String[]{
                            "'MAGIC_ALL_NAME'",
                            "'MAGIC_ALL_NAME'",
                            "COUNT(*) as images_count",
                            "_id",
                    }, selection, null,
                    "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, getContext());
            Log.e(TAG, "#3235: Падения на фотовыборе AlbumCursorLoader", throwable);
        }

        // A thrown exception leaves the query cursors null. The Google Photos row is then returned
        // alone, tied to the images URI for change notifications; with nothing at all, an empty
        // cursor is returned.
        if (gPhotos == null && all == null && cursor == null) {
            return Utils.emptyCursor(this.getContext());
        } else if (all == null && cursor == null) {
            gPhotos.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            return gPhotos;
        } else {
            if (gPhotos != null) {
                return new MergeCursor(new Cursor[]{gPhotos, all, cursor});
            } else {
                return new MergeCursor(new Cursor[]{all, cursor});
            }
        }
    }
}
