/*
 * isAppturboUnlocked always returns false, so callers never see this unlock as granted.
 */
package com.norvenia.photolab.utils;

public class AppturboUnlockTools {

    public static boolean isAppturboUnlocked() {
        return false;
    }

}
