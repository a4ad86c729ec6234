// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; the
// video of a native ad. No native ad is ever loaded here, so none is made.
package com.google.android.gms.ads;

public abstract class VideoController {
    public abstract boolean hasVideoContent();

    public abstract float getAspectRatio();
}
