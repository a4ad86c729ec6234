// Stand-in for the Mobile Vision API (com.google.android.gms:play-services-vision), which no registry serves; a
// face detector. There is no face model here: the detector says it is operational and finds no faces in any frame.
// The client field, the options check and the builder's fields keep the minified names the project uses.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.internal.client.zzc;
import com.google.android.gms.vision.face.internal.client.zze;

public class FaceDetector {
    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    /** The detector's client. */
    public final zzc a;

    public FaceDetector(zzc client, byte unused) {
        this.a = client;
    }

    /** Whether the options are a valid combination. */
    public static boolean a(zze options) {
        return (options.a == FAST_MODE || options.a == ACCURATE_MODE)
                && (options.b == 0 || options.b == 1)
                && (options.c == 0 || options.c == 1)
                && options.f >= 0f && options.f <= 1f;
    }

    public void release() {
        a.b();
    }

    /** The faces found, by id. */
    public SparseArray<Face> detect(Frame frame) {
        return a.a(frame);
    }

    public static class Builder {
        /** Context. */
        public final Context a;
        /** Landmark type. */
        public int b = 0;
        /** Prominent face only. */
        public boolean c = false;
        /** Classification type. */
        public int d = 0;
        /** Tracking enabled. */
        public boolean e = true;
        /** Mode. */
        public int f = FAST_MODE;
        /** Proportional minimum face size. */
        public float g = 0.1f;

        public Builder(Context context) {
            this.a = context;
        }
    }
}
