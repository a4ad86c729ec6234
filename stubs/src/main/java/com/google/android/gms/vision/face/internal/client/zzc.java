// Stand-in for the Mobile Vision API (com.google.android.gms:play-services-vision), which no registry serves; the
// face detector's client. It is operational and finds no faces.
package com.google.android.gms.vision.face.internal.client;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

public class zzc {
    public zzc(Context context, zze options) {
    }

    /** isOperational(). */
    public boolean a() {
        return true;
    }

    /** release(). */
    public void b() {
    }

    /** detect(frame). */
    public SparseArray<Face> a(Frame frame) {
        return new SparseArray<>();
    }
}
