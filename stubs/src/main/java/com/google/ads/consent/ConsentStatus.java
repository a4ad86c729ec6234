// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves:
// the user's consent to ads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
