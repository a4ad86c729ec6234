// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves:
// where a test device claims to be.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
