/*
 * Holds one composition step being processed: its name, output path and image models, the uptime
 * at creation, and the result URI and wall-clock times that other code fills in later.
 */
package com.norvenia.photolab.services.processing;

import android.net.Uri;
import android.os.SystemClock;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.utils.Utils;

class ProcessorStep {
    final CompositionStep step;
    final String stepName;
    final String outputPath;
    final ImageProcessModel[] models;
    Uri resultUri;
    final long startUptime;
    long startTime;
    long endTime;

    ProcessorStep(CompositionStep step, String stepName, String outputPath, ImageProcessModel[] models) {
        this.step = step;
        this.stepName = stepName;
        this.startUptime = SystemClock.uptimeMillis();
        this.outputPath = outputPath;
        this.models = models;
    }

    /**
     * True once resultUri holds a URI that Utils.isUriEmpty does not reject.
     */
    final boolean hasResult() {
        return !Utils.isUriEmpty(resultUri);
    }
}
