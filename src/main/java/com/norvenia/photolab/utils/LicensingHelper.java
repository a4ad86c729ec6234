/*
 * Holds a payload string together with its signature string.
 */
package com.norvenia.photolab.utils;

public class LicensingHelper {

    public static class VerificationData {
        public String payload;
        public String signature;

        public static VerificationData createEmpty() {
            return null;
        }
    }
}
