/*
 * Wraps the com.google.android.gms.vision face detector behind the Detector interface. The
 * constructor configures a FaceDetector.Builder, copies its fields into a zze, validates them with
 * FaceDetector.a and builds the detector from a zzc. It throws when that validation fails or when
 * the check on faceDetector.a fails, so any constructed instance has passed both once. hasFaces
 * wraps the bitmap in a Frame with its width and height and reports whether detection returned any
 * face.
 */
package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.internal.client.zzc;
import com.google.android.gms.vision.face.internal.client.zze;
import com.norvenia.photolab.utils.Utils;

class GoogleDetector implements Detector {

    private final static String TAG = Utils.getTag(GoogleDetector.class);

    /**
     * Left package-visible so FaceFinder.release can release it directly.
     */
    com.google.android.gms.vision.face.FaceDetector faceDetector;

    public GoogleDetector(Context context) {
        com.google.android.gms.vision.face.FaceDetector.Builder detectorBuilder = new com.google.android.gms.vision.face.FaceDetector.Builder(context);
        detectorBuilder.e = false;
        detectorBuilder.f = 1;
        // Copy the builder's options and create the detector from them.
        zze options = new zze();
        options.a = detectorBuilder.f;
        options.b = detectorBuilder.b;
        options.c = detectorBuilder.d;
        options.d = detectorBuilder.c;
        options.e = detectorBuilder.e;
        options.f = detectorBuilder.g;
        // Options rejected here stop construction before any detector is created.
        if (!FaceDetector.a(options)) {
            throw new IllegalArgumentException("Invalid build options");
        }
        zzc client = new zzc(detectorBuilder.a, options);
        faceDetector = new FaceDetector(client, (byte) 0);

        if (!faceDetector.a.a()) {
            // The detector is released before throwing, so a failed construction does not leave it
            // open; FaceFinder catches this throw.
            faceDetector.release();
            throw new RuntimeException("Face detector dependencies are not yet available.");
        }
    }

    @Override
    public final boolean isAvailable() {
        // Repeats the constructor's check on every call; FaceFinder skips this detector whenever
        // it is false.
        return faceDetector.a.a();
    }

    @Override
    public final boolean hasFaces(Bitmap bitmap) {
        // Create a frame from the bitmap and run face detection on the frame.
        Frame.Builder frameBuilder = new Frame.Builder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Frame.a(frameBuilder.a, bitmap);
        Frame.Metadata.a(frameBuilder.a.a, width);
        Frame.Metadata.b(frameBuilder.a.a, height);
        // Throws when both Frame accessors return null for the built frame.
        if (Frame.a(frameBuilder.a) == null && Frame.b(frameBuilder.a) == null) {
            throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
        }
        Frame frame = frameBuilder.a;
        // Only whether the result is non-empty matters; the faces themselves are discarded.
        return faceDetector.detect(frame).size() > 0;
    }
}
