package com.norvenia.photolab.adapters.groups;

import android.content.pm.ResolveInfo;

import com.norvenia.photolab.utils.ShareHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders share targets by their index in PREFERRED_PACKAGES. Everything else ties at the end.
 */
public class ShareAppsAdapter$LoadAppsListAsyncTask$PreferredComparator implements Comparator<ResolveInfo> {
    private static final List<String> PREFERRED_PACKAGES = new ArrayList<>( // insert these packages in order to the head of list
        Arrays.asList("com.instagram.android",
            "com.facebook.katana",
            "com.whatsapp",
            "com.facebook.orca",
            "com.snapchat.android",
            "org.telegram.messenger",
            "com.vkontakte.android",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.viber.voip",
            "com.pinterest",
            "com.twitter.android",
            "com.google.android.apps.plus"));
    private final boolean allowSnapchat;
    public ShareAppsAdapter$LoadAppsListAsyncTask$PreferredComparator(boolean allowSnapchat) {
        this.allowSnapchat =allowSnapchat;
    }
    @Override
    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
        // Unranked items get rank 13, one past the last index, so they tie behind all preferred
        // packages. Collections.sort is stable, so they keep their query order.
        final int nPreferredPackages = PREFERRED_PACKAGES.size();
        // Assumes activityInfo and applicationInfo are non-null; the load task filters such
        // entries out before sorting.
        final String packageLhs = lhs.activityInfo.applicationInfo.packageName;
        final String packageRhs = rhs.activityInfo.applicationInfo.packageName;
        int posLhs = PREFERRED_PACKAGES.indexOf(packageLhs);
        // Snapchat when it is not allowed, and the Facebook profile-picture target, drop to the
        // unranked tail.
        posLhs = (posLhs < 0 || (!allowSnapchat && "com.snapchat.android".equals(packageLhs)) || ("com.facebook.katana".equals(packageLhs) && ShareHelper.isProfilePictureShare(lhs.activityInfo.targetActivity)))
            ? nPreferredPackages : posLhs;
        int posRhs = PREFERRED_PACKAGES.indexOf(packageRhs);
        posRhs = (posRhs < 0 || (!allowSnapchat && "com.snapchat.android".equals(packageRhs)) || ("com.facebook.katana".equals(packageRhs) && ShareHelper.isProfilePictureShare(rhs.activityInfo.targetActivity)))
            ? nPreferredPackages : posRhs;
        // Lower rank sorts first. For example, instagram (0) against whatsapp (2) returns -1.
        if (posRhs > posLhs) {
            return -1;
        } else if (posRhs == posLhs) {
            return 0;
        } else {
            return 1;
        }
    }
}
