// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob.AdMobAdapter, in play-services-ads),
// which no registry serves: the key under which an ad request carries AdMob's own extras (e.g. "npa" = "1").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
