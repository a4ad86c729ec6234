/*
 * Implements Detector with the platform android.media.FaceDetector, answering only whether a
 * bitmap contains at least one face.
 */
package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import com.norvenia.photolab.utils.Utils;

class AndroidDetector implements Detector {

    private final static String TAG = Utils.getTag(AndroidDetector.class);

    public AndroidDetector() {
    }

    @Override
    public final boolean isAvailable() {
        // The platform detector needs no setup, so it always reports itself ready.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean hasFaces(Bitmap bitmap) {
        int number = 0;
        boolean needRecycle = false;

        // The image must be 16-bit (RGB_565).
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            // The copy exists only for detection and is recycled in the finally block, so the
            // caller's bitmap is never converted or recycled here.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            needRecycle = true;
        }

        try {
            // Asking for at most one face is enough, because only whether any face exists is
            // returned.
            android.media.FaceDetector faceDetector = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
            android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[1];
            number = faceDetector.findFaces(bitmap, faces);
        } finally {
            // Recycle the bitmap if necessary.
            if (needRecycle) {
                bitmap.recycle();
            }
        }

        return number > 0;
    }
}
