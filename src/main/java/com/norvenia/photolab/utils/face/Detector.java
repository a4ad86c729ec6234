/*
 * Common contract for face detectors: report readiness, then check a bitmap for a face.
 */
package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;

interface Detector {

    boolean isAvailable();

    boolean hasFaces(Bitmap bitmap);

}
