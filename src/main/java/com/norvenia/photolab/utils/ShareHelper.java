/*
 * Matches share targets by exact, case-sensitive string comparison, so null or any other value
 * gives false; isInstagramShareable also requires Utils.canShareToInstagram().
 */
package com.norvenia.photolab.utils;

public class ShareHelper {

    public static boolean isProfilePictureShare(final String shareClass) {
        return "com.facebook.timeline.stagingground.ProfilePictureShareActivity".equals(shareClass);
    }

    public static boolean isInstagramShareable(final String shareClass) {
        return Utils.canShareToInstagram() && isInstagramPackage(shareClass);
    }

    public static boolean isInstagramPackage(final String pkg) {
        return "com.instagram.android".equals(pkg);
    }
}
