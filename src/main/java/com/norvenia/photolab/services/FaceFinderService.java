package com.norvenia.photolab.services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.face.FaceFinder;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Finds faces in the gallery for the Faces album. FaceFinderWorker walks the gallery images,
 * newest first, runs the face detector on each image not checked yet and stores the answer in the
 * face table (FacesSource). The static helpers also check single bitmaps and photos.
 */
public class FaceFinderService {
    private static final String TAG = Utils.getTag(FaceFinderService.class);

    static final String WORK_NAME = "face_finder";
    /**
     * Faces a plain start asks for.
     */
    static final int DEFAULT_REQUEST = 30;
    /**
     * Longest side of the bitmap handed to the detector.
     */
    private static final int DETECT_MAX_SIDE = 640;

    private static FaceFinder sFaceFinder;

    /**
     * Which detectors run: the Android one only, or the Android one and then the Google one.
     */
    public enum Engine {
        ANDROID,
        ANDROID_GOOGLE
    }

    private static synchronized int detect(Context context, Bitmap bitmap) {
        if (sFaceFinder == null) {
            sFaceFinder = new FaceFinder(context.getApplicationContext());
        }
        return sFaceFinder.findFaces(bitmap, Engine.ANDROID_GOOGLE);
    }

    /**
     * Keeps the face search going until the table holds DEFAULT_REQUEST faces or the gallery is
     * done; a search already queued or running is kept.
     */
    public static void start(Context context) {
        enqueue(context, DEFAULT_REQUEST, ExistingWorkPolicy.KEEP);
    }

    /**
     * Asks for at least count faces. Replaces a queued or running search (found faces are
     * already stored). Returns the work id, or null when nothing could be queued.
     */
    @Nullable
    public static UUID start(Context context, int count) {
        return enqueue(context, count, ExistingWorkPolicy.REPLACE);
    }

    private static UUID enqueue(Context context, int count, ExistingWorkPolicy policy) {
        if (context == null || !PermissionHelper.hasStoragePermission(context)) {
            return null;
        }
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FaceFinderWorker.class)
                    .setInputData(new Data.Builder().putInt(FaceFinderWorker.KEY_REQUEST, count).build())
                    .build();
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request);
            return request.getId();
        } catch (Throwable e) {
            Log.e(TAG, "start", e);
            return null;
        }
    }

    public static void stop(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        } catch (Throwable e) {
            Log.e(TAG, "stop", e);
        }
    }

    public static LiveData<List<WorkInfo>> getWorkInfos() {
        return WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(WORK_NAME);
    }

    /**
     * True while any face search is queued or running.
     */
    public static boolean isRunning(List<WorkInfo> infos) {
        if (infos != null) {
            for (WorkInfo info : infos) {
                if (info != null && !info.getState().isFinished()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFaces(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        Bitmap even = prepare(bitmap, false);
        try {
            return detect(context, even) != 0;
        } finally {
            if (even != bitmap) {
                even.recycle();
            }
        }
    }

    /**
     * The bitmap is the photo as the user cropped it.
     */
    public static boolean findFaces(Context context, Bitmap bitmap) {
        return hasFaces(context, bitmap);
    }

    /**
     * Loads the photo at uri, applies cropNRotate and checks it for faces.
     */
    public static boolean findFaces(Context context, Uri uri, CropNRotateBase cropNRotate) {
        Bitmap bitmap = loadBitmap(context, uri, cropNRotate);
        if (bitmap == null) {
            throw new IllegalStateException("can not decode " + uri);
        }
        try {
            return detect(context, bitmap) != 0;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Same check for the cached copy of a photo.
     */
    public static boolean simpleDetect(Context context, Uri cache, CropNRotateBase cropNRotate) {
        return findFaces(context, cache, cropNRotate);
    }

    /**
     * Decodes uri downsampled to about DETECT_MAX_SIDE, then rotates, flips and crops it (the
     * crop rect is relative to the rotated image). Null when it can not be decoded.
     */
    static Bitmap loadBitmap(Context context, Uri uri, @Nullable CropNRotateBase cropNRotate) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Throwable e) {
            Log.w(TAG, "bounds of " + uri, e);
            return null;
        } finally {
            Utils.closeQuietly(in);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= DETECT_MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;
        try {
            in = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Throwable e) {
            Log.w(TAG, "decode " + uri, e);
            return null;
        } finally {
            Utils.closeQuietly(in);
        }
        if (bitmap == null) {
            return null;
        }
        if (cropNRotate != null) {
            bitmap = apply(bitmap, cropNRotate);
        }
        return prepare(bitmap, true);
    }

    private static Bitmap apply(Bitmap bitmap, CropNRotateBase cropNRotate) {
        Matrix matrix = new Matrix();
        if (cropNRotate.rotateDegrees != 0) {
            matrix.postRotate(cropNRotate.rotateDegrees);
        }
        if (cropNRotate.flip == CropNRotateBase.FLIP_VERTICAL) {
            matrix.postScale(1, -1);
        } else if (cropNRotate.flip == CropNRotateBase.FLIP_HORIZONTAL) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = bitmap;
        if (!matrix.isIdentity()) {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        RectF crop = cropNRotate.cropRect;
        if (crop != null && !crop.isEmpty()) {
            int left = clamp(Math.round(crop.left * result.getWidth()), result.getWidth() - 1);
            int top = clamp(Math.round(crop.top * result.getHeight()), result.getHeight() - 1);
            int right = clamp(Math.round(crop.right * result.getWidth()), result.getWidth());
            int bottom = clamp(Math.round(crop.bottom * result.getHeight()), result.getHeight());
            if (right > left && bottom > top
                    && (right - left != result.getWidth() || bottom - top != result.getHeight())) {
                Bitmap cropped = Bitmap.createBitmap(result, left, top, right - left, bottom - top);
                if (result != bitmap && result != cropped) {
                    result.recycle();
                }
                result = cropped;
            }
        }
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * The Android detector needs an even width; the last column is dropped when it is odd.
     */
    private static Bitmap prepare(Bitmap bitmap, boolean owned) {
        if (bitmap.getWidth() % 2 == 0 || bitmap.getWidth() < 2) {
            return bitmap;
        }
        Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        if (owned && even != bitmap) {
            bitmap.recycle();
        }
        return even;
    }

    /**
     * Checks gallery images not yet in the face table, newest first, until the table holds the
     * requested number of faces. The output tells whether the gallery is done (isEnd).
     */
    public static class FaceFinderWorker extends Worker {
        static final String KEY_REQUEST = "request";
        static final String KEY_END = "end";

        public FaceFinderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        /**
         * True when the finished work went through every gallery image.
         */
        public static boolean isEnd(WorkInfo info) {
            return info != null && info.getState() == WorkInfo.State.SUCCEEDED
                    && info.getOutputData().getBoolean(KEY_END, false);
        }

        @NonNull
        @Override
        public Result doWork() {
            final Context context = getApplicationContext();
            if (!PermissionHelper.hasStoragePermission(context)) {
                return Result.failure();
            }
            final int request = getInputData().getInt(KEY_REQUEST, DEFAULT_REQUEST);
            final FacesSource facesSource = FacesSource.getInstance(context);
            final SparseArray<FacesSource.FaceImage> known = facesSource.loadFaces().first;

            int faces = 0;
            for (int i = 0; i < known.size(); i++) {
                if (known.valueAt(i).detected) {
                    faces++;
                }
            }

            final String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_MODIFIED};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor == null) {
                    return Result.failure();
                }
                while (faces < request && cursor.moveToNext()) {
                    if (isStopped()) {
                        return Result.failure();
                    }
                    final int id = cursor.getInt(0);
                    final String path = cursor.getString(1);
                    final long dateTaken = cursor.getLong(2);
                    final long dateModified = cursor.getLong(3);
                    FacesSource.FaceImage image = known.get(id);
                    // An image checked before and not changed since keeps its stored answer.
                    if ((image != null && image.dateModified == dateModified) || Utils.isEmpty(path)) {
                        continue;
                    }
                    int found = 0;
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                    try {
                        Bitmap bitmap = loadBitmap(context, uri, null);
                        if (bitmap != null) {
                            found = detect(context, bitmap);
                            bitmap.recycle();
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "detect " + path, e);
                    }
                    facesSource.insertFace(id, path, found != 0, found, dateTaken, dateModified);
                    if (found != 0 && (image == null || !image.detected)) {
                        faces++;
                    }
                }
                final boolean end = cursor.isAfterLast() || cursor.getCount() == 0;
                return Result.success(new Data.Builder().putBoolean(KEY_END, end).build());
            } catch (Throwable e) {
                Log.e(TAG, "doWork", e);
                return Result.failure();
            } finally {
                Utils.closeCursor(cursor);
            }
        }
    }
}
