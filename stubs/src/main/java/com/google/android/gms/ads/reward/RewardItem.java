// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; the
// reward of a watched rewarded video.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
