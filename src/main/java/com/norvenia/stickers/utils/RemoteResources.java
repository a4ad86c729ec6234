/*
 * Builds Android resource URIs for sticker drawables held in separately installed group packages
 * and checks whether those packages are present. A URI's host is looked up in a shared static
 * host-to-suffix map filled by setPackageMap, and the suffix becomes a package name through
 * toPackageName. Installation checks go through PackageManager. hasGroup also reads the package's
 * "groups" string array to test membership. openStickerGroup picks the pro pack or the group's own
 * suffix and hands the package name to the Application's StickerMarket intent.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.norvenia.stickers.models.StickersGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Resolves sticker drawables stored in separately installed group packages, each named
 * "com.norvenia.stickers_group." plus a suffix.
 */
public class RemoteResources {

    /**
     * Example: "pro_pack" gives "com.norvenia.stickers_group.pro_pack". A null suffix is
     * concatenated as the text "null".
     */
    private static String toPackageName(String apkSuffix) {
        return "com.norvenia.stickers_group." + apkSuffix;
    }

    /**
     * Shared by every caller and replaced as a whole by setPackageMap; getPackageByHost creates an
     * empty map if none was set, so lookups before setPackageMap yield null.
     */
    private static HashMap<String, String> packageByHost = null;

    /**
     * Clears and then copies entries rather than merging, so hosts missing from the new map stop
     * resolving and later edits to the passed map do not change lookups.
     */
    public static void setPackageMap(HashMap<String, String> packageMap) {
        if(packageByHost == null) {
            packageByHost = new HashMap<>();
        } else {
            packageByHost.clear();
        }
        packageByHost.putAll(packageMap);
    }

    /**
     * Unknown hosts give null, which toPackageName turns into a package name ending in "null", so
     * that URI points at a package that is normally absent.
     */
    private static String getPackageByHost(Uri uri) {
        final String host = uri.getHost();
        if(packageByHost == null) {
            packageByHost = new HashMap<>();
        }
        return packageByHost.get(host);
    }

    public static Uri getDrawableUri(Context context, Uri uri) {
        return buildDrawableUri(getPackageByHost(uri), uri.getLastPathSegment());
    }

    public static Uri getProDrawableUri(Uri uri) {
        return buildDrawableUri("pro_pack", uri.getLastPathSegment());
    }

    private static Uri buildDrawableUri(String apkSuffix, String drawableName) {
        drawableName = normalizeName(drawableName);
        String packageName = toPackageName(apkSuffix);

        return Uri.parse(
                String.format(Locale.US, "android.resource://%s/drawable/%s", packageName, drawableName)
        );
    }

    /**
     * Only the package for the URI's host is checked; the named drawable itself is not looked up.
     */
    public static boolean isRemoteDrawableAvailable(Context context, Uri drawableUri) {
        return isGroupPackageInstalled(context, getPackageByHost(drawableUri));
    }

    public static boolean isGroupPackageInstalled(Context context, String apkSuffix) {
        String packageName = toPackageName(apkSuffix);
        return isPackageInstalled(context.getPackageManager(), packageName);
    }

    public static boolean isGroupAvailable(Context context, String localPathFromAssest) {
        return hasGroup(context, "pro_pack", localPathFromAssest);
    }

    /**
     * Returns false when the package is absent or when reading its resources fails for any reason,
     * including a missing "groups" array, where getIdentifier returns 0 and getStringArray throws.
     * Membership is exact, case-sensitive string equality.
     */
    public static boolean hasGroup(Context context, String apkSuffix, String localPathFromAssest) {
        String packageName = toPackageName(apkSuffix);
        PackageManager pm = context.getPackageManager();
        if (!isPackageInstalled(pm, packageName)) {
            return false;
        }
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            int idFromRemoteApp = resources.getIdentifier("groups", "array", packageName);

            String groups[] = resources.getStringArray(idFromRemoteApp);
            return Arrays.asList(groups).contains(localPathFromAssest);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * The returned PackageInfo is discarded; only whether the lookup throws NameNotFoundException
     * matters.
     */
    private static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Example: "Red-Heart &Star" becomes "Red_Heart__Star" and then "red_heart__star"; each of
     * '-', ' ' and '&' turns into one underscore. A null name throws.
     */
    private static String normalizeName(String name) {
        return name.replaceAll("[- &]", "_").toLowerCase(Locale.US);
    }

    /**
     * Paid groups open the pro pack when the setting allows it. The Application must implement
     * StickerMarket, otherwise this throws instead of opening anything.
     */
    public static void openStickerGroup(Activity activity, StickersGroup group) {
        String suffix = group.paid && StickSettings.useProPack(activity) ? "pro_pack" : group.getApkIdSuffix();
        String packageName = toPackageName(suffix);
        if (activity.getApplication() instanceof StickerMarket) {
            activity.startActivity(((StickerMarket) activity.getApplication()).getMarketIntent(activity, packageName));
        } else {
            throw new RuntimeException("Application must implement StickerMarket interface");
        }
    }
}
