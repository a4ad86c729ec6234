// Stand-in for the Mobile Vision API (com.google.android.gms:play-services-vision), which no registry serves; the
// face detector's options.
package com.google.android.gms.vision.face.internal.client;

public class zze {
    /** Mode. */
    public int a;
    /** Landmark type. */
    public int b;
    /** Classification type. */
    public int c;
    /** Prominent face only. */
    public boolean d;
    /** Tracking enabled. */
    public boolean e;
    /** Proportional minimum face size. */
    public float f;
}
