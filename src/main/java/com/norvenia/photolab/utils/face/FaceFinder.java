/*
 * Decides whether a bitmap contains a face by trying the platform detector first and the
 * vision-library detector second. The second detector is tried only when the caller prefers
 * ANDROID_GOOGLE. The result code is 8 or 4 for the detector that found a face, or 0 for none.
 * runDetector times each run and keeps per-detector counters in infoByDetector. The Google
 * detector is optional: it is null when its constructor throws or after it fails during a search,
 * and release() frees its underlying detector.
 */
package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.norvenia.photolab.services.FaceFinderService.Engine;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;

public class FaceFinder {
    private final HashMap<Detector, Info> infoByDetector = new HashMap<>();
    private final AndroidDetector androidDetector;
    private GoogleDetector googleDetector;

    public FaceFinder(Context context) {
        androidDetector = new AndroidDetector();
        try {
            // A throwing GoogleDetector constructor, for example when its readiness check fails,
            // is caught so this FaceFinder still works with the platform detector alone.
            googleDetector = new GoogleDetector(context);
        } catch (Throwable throwable) {
            googleDetector = null;
            throwable.printStackTrace();
        }
    }

    public final int findFaces(Bitmap bitmap, Engine preferred) {
        try {
            if (runDetector(bitmap, androidDetector)) {
                return 8;
            }
        } catch (Throwable t) {
            // An error from the platform detector is only printed, so the search still falls
            // through to the Google detector.
            t.printStackTrace();
        }

        try {
            // Short-circuit order matters: a null or unready Google detector is never run.
            if (preferred == Engine.ANDROID_GOOGLE && googleDetector != null && googleDetector.isAvailable() && runDetector(bitmap, googleDetector)) {
                return 4;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // A failure frees the Google detector and drops the reference, so later calls on this
            // FaceFinder skip it.
            release();
            googleDetector = null;
        }

        return 0;
    }

    private boolean runDetector(Bitmap bitmap, Detector detector) {
        // An unready detector returns false before any Info exists for it, so it gets no counters.
        if (!detector.isAvailable()) return false;

        try {
            // Neither detector class overrides equals or hashCode, so entries are keyed by
            // detector instance.
            Info info = infoByDetector.get(detector);
            if (info == null) {
                info = new Info(detector);
                infoByDetector.put(detector, info);
            }

            boolean result = false;
            long start = SystemClock.uptimeMillis();
            result = detector.hasFaces(bitmap);
            long duration = SystemClock.uptimeMillis() - start;
            String size = bitmap.getWidth() + "x" + bitmap.getHeight();

            // Counters accumulate over the life of this FaceFinder; for example, runs of 120 ms
            // and 130 ms give count 2 and totalTime 250.
            info.count++;
            info.totalTime += duration;
            if (result) info.positiveCount++;

            String log = "Add: time=" + duration + "; result=" + result + "; avg=" + (info.totalTime / info.count) + "; count=" + info.count + "; size=" + size;

            return result;

        } catch (Throwable t) {
            // A detector failure is passed on to the caller.
            t.printStackTrace();
            // Wrapping rethrows every failure, checked or not, as a RuntimeException, which
            // findFaces catches.
            throw new RuntimeException(t);
        }
    }

    public final void release() {
        if (googleDetector != null) {
            // Only the underlying detector is released; findFaces clears the field itself after a
            // failure.
            googleDetector.faceDetector.release();
        }
    }

    /**
     * Per-detector run count, positive count and total time in milliseconds, tagged with the
     * detector's class.
     */
    static class Info {
        final String tag;
        int count;
        int positiveCount;
        long totalTime;

        public Info(Detector detector) {
            tag = Utils.getTag(detector.getClass());
        }
    }
}
