/*
 * Reports image width and height without decoding pixel data, for local files, content URIs,
 * bundled assets and other apps' resources, and derives pixel budgets from a memory size. Bounds
 * come from BitmapFactory with inJustDecodeBounds set, which fills only outWidth and outHeight.
 * The file and content-URI paths then swap the two when the image is stored rotated by 90 or 270
 * degrees. They take the angle from EXIF for files and from the MediaStore orientation column for
 * other URIs; the asset and resource paths do not rotate.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BitmapUtils {

    private static final String[] orientationColumns = {MediaStore.Images.ImageColumns.ORIENTATION};


    /**
     * If the file cannot be decoded, BitmapFactory leaves both outputs at -1. Example: a 4000x3000
     * photo with EXIF rotation 90 is returned as 3000 wide and 4000 high.
     */
    public static Size getImageSizeFromPath(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageX = options.outWidth;
        int imageY = options.outHeight;
        int degrees = getExifRotation(path);
        if (degrees == 0 || degrees == 180) {
            return new Size(imageX, imageY);
        } else {
            return new Size(imageY, imageX);
        }
    }

    public static Size getImageSizeFromResolver(ContentResolver resolver, Uri fileUri) throws FileNotFoundException {
        // File URIs go through the path-based method so their EXIF data decides the rotation.
        if (UriHelper.isFileUri(fileUri)) {
            return getImageSizeFromPath(fileUri.getPath());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream stream = null;
            try {
                // A FileNotFoundException from openInputStream propagates to the caller; the
                // stream is closed in either case.
                stream = resolver.openInputStream(fileUri);
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                Utils.closeQuietly(stream);
            }
            int imageX = options.outWidth;
            int imageY = options.outHeight;

            int degrees = queryOrientation(resolver, fileUri);
            if (degrees == 0 || degrees == 180) {
                return new Size(imageX, imageY);
            } else {
                return new Size(imageY, imageX);
            }
        }
    }

    public static Size getAssetImageSize(final Context context, Uri fileUri) {
        String path = fileUri.toString();
        final String prefix = "file:///android_asset/";
        // Leaves the path relative to the assets root, which AssetManager.open expects.
        path = path.replace(prefix, "");
        return readAssetImageSize(context.getAssets(), path);
    }

    private static Size readAssetImageSize(final AssetManager assets, final String fileName) {
        InputStream is = null;
        try {
            is = assets.open(fileName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            return new Size(options.outWidth, options.outHeight);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(is);
        }
        // Reached only after an IOException, so callers must handle a null size.
        return null;
    }

    public static Size getResourceImageSize(Context context, Uri fileUri) throws FileNotFoundException {
        final String authority = fileUri.getAuthority();
        if (authority == null) {
            throw new FileNotFoundException("No package provided: " + fileUri);
        }

        Resources res;
        try {
            res = context.getPackageManager().getResourcesForApplication(authority);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("Unable to obtain resources for package: " + fileUri);
        }

        // One segment is read as a numeric resource id. Two segments are a type and a name, so the
        // segments drawable and icon look up the resource icon of type drawable in the authority's
        // package.
        List<String> paths = fileUri.getPathSegments();
        if (paths == null || paths.isEmpty()) {
            throw new FileNotFoundException("No path segments: " + fileUri);
        }

        int id;
        if (paths.size() == 1) {
            try {
                id = Integer.parseInt(paths.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + fileUri);
            }
        } else if (paths.size() == 2) {
            id = res.getIdentifier(paths.get(1), paths.get(0), authority);
        } else {
            throw new FileNotFoundException("More than two path segments: " + fileUri);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        int imageX = options.outWidth;
        int imageY = options.outHeight;
        return new Size(imageX, imageY);

    }


    /**
     * Returns 0 when there is no cursor, no row, or the query throws a RuntimeException, so
     * callers treat an unknown orientation as unrotated.
     */
    public static int queryOrientation(ContentResolver resolver, Uri fileUri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(fileUri, orientationColumns, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (RuntimeException ignored) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the three pure rotations are mapped; the default value 1, any other orientation value
     * and unreadable files all give 0.
     */
    public static int getExifRotation(String filepath) {
        int degrees = 0;

        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degrees;
    }


    /**
     * Picks a memory budget of 6, 18, 50 or 100 MB by memory class and splits it over imageCount
     * images at 4 bytes per pixel. It returns the side of a square with that many pixels. Example:
     * memoryClass 64 and 2 images give 18874368 / 4 / 2 = 2359296 pixels, side 1536. An imageCount
     * of 0 throws ArithmeticException.
     */
    public static int computeMaxImageSide(int memoryClass, int imageCount) {

        final int maxMemory = 1024 * 1024 * (memoryClass <= 32 ? 6 :
                (memoryClass <= 64 ? 18 :
                        (memoryClass <= 128 ? 50 :
                                100)));

        int maxImageSide = (int) Math.sqrt(
                maxMemory / 4 /* bytes per ARGB_8888 pixel */ / imageCount
        );
        return maxImageSide;
    }

    /**
     * Picks 3, 5, 8 or 12 MB by maxMemoryMb and uses that byte count directly as a pixel area. It
     * then solves height = sqrt(area / aspectRatio) and width = aspectRatio * height. Example: 64
     * with aspect 2 gives area 5242880, height 1619 and width 3238.
     */
    public static Layout createLayout(int maxMemoryMb, float aspectRatio, int imageCount) {

        int maxMemory = 1024 * 1024 * (maxMemoryMb <= 32 ? 3 :
                (maxMemoryMb <= 64 ? 5 :
                        (maxMemoryMb <= 128 ? 8 :
                                12)));

        float inputAreaHeight = (float) Math.sqrt(
                (float) maxMemory / (aspectRatio * 1.0F));

        return new Layout((int) (aspectRatio * inputAreaHeight), (int) (inputAreaHeight * 1.0F),
                imageCount);
    }
}
