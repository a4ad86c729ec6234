/*
 * Runs face detection over a set of crop-and-rotate models on its own thread and leaves in
 * faceFound whether a face was seen, stopping at the first hit or when this or the parent thread
 * is interrupted. Models with an empty cropNRotate are first looked up by source URI in
 * FacesSource, each source once; other models, and sources with no stored result, are checked by
 * FaceFinderService.simpleDetect on the cached image. Every error is logged or swallowed, so the
 * thread always ends quietly.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.HashSet;
import java.util.Set;

public class OriginalFaceDetectThread extends Thread {

    private final Context appContext;
    private final Thread parentThread;
    private final CropNRotateModel[] models;
    /**
     * Read by the owner as the result; once true it also ends the loop.
     */
    boolean faceFound;

    public OriginalFaceDetectThread(Context context, Thread parentThread, CropNRotateModel[] models) {
        // Holds the application context so an Activity passed in is not retained by the thread.
        this.appContext = context.getApplicationContext();
        this.parentThread = parentThread;
        this.models = SupportArrays.copyOf(models, models.length, CropNRotateModel[].class);
    }

    @Override
    public void run() {
        try {
            FacesSource facesSource = FacesSource.getInstance(appContext);

            Set<Uri> seen = new HashSet<>();

            for (CropNRotateModel model : models) {
                // Checked before every model, so interrupting the parent cancels this thread too
                // without interrupting it directly.
                if (Thread.currentThread().isInterrupted() || parentThread.isInterrupted()) {
                    break;
                }

                if (faceFound) {
                    break;
                }

                CropNRotateBase cropNRotate = model.cropNRotate;
                // An empty cropNRotate means the image is the unchanged original, so a stored
                // result for its source URI applies.
                boolean fullSize = cropNRotate.isEmpty();
                Uri original = model.uriPair.source.uri;
                Uri cache = model.uriPair.cache;
                if (fullSize) {
                    //simple detect for original full size images or images without rotate or cropping
                    if (seen.contains(original)) {
                        // duplicated source, already checked
                        continue;
                    }
                    seen.add(original);

                    try {
                        // A stored result sets faceFound and skips detection; a stored false does
                        // not end the loop. A failed lookup is logged and falls through to
                        // detection.
                        FacesSource.FaceImage image = facesSource.findFaceByUri(original);
                        if (image != null) {
                            // result already stored in DB
                            faceFound = image.detected;
                            continue;
                        }
                    } catch (Throwable tr) {
                        AnalyticsUtils.log("FacesSource.getFaceImage: " + tr);
                        tr.printStackTrace();
                    }
                }
                try {
                    // Overwrites faceFound, which can only be false here because a true value ends
                    // the loop; on an exception it keeps that false.
                    faceFound = FaceFinderService.simpleDetect(appContext, cache, cropNRotate);
                } catch (Throwable tr) {
                    AnalyticsUtils.log("FaceFinderService.simpleDetect: " + tr);
                    tr.printStackTrace();
                }
            }
        } catch (Throwable tr) {
            // Swallows any failure outside the per-model handlers, leaving faceFound at its last
            // value.
            tr.printStackTrace();
        }
    }
}
