// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; one
// ad request. Every load of the stand-in ends in no-fill, so the test devices and network extras the app adds are
// accepted and not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
