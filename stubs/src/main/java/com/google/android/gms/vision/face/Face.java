// Stand-in for the Mobile Vision API (com.google.android.gms:play-services-vision), which no registry serves; one
// detected face.
package com.google.android.gms.vision.face;

public class Face {
}
