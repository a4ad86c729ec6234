/*
 * Decides whether a sticker pack is whitelisted by querying each WhatsApp app's whitelist-check
 * provider with this app's provider authority and the pack identifier. isWhitelisted returns false
 * unless at least one of the two apps is enabled, and then queries both. An app that is not
 * enabled counts as whitelisted, so the answer depends only on the enabled ones. Any exception
 * makes the answer false.
 */
package com.norvenia.photolab.wastickers.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class WAWhitelistCheck {

    /**
     * Sent as the authority query parameter so the other app knows which provider owns the pack.
     */
    private static String providerAuthority = WAWhatsAppStickerContentProvider.authority;

    public static String whatsAppPackage = "com.whatsapp";
    public static String businessPackage = "com.whatsapp.w4b";

    /**
     * Appended to a package name to form that app's provider authority, e.g.
     * com.whatsapp.provider.sticker_whitelist_check.
     */
    private static String whitelistProviderSuffix = ".provider.sticker_whitelist_check";

    private static String whitelistPath = "is_whitelisted";
    private static String resultColumn = "result";

    static boolean isWhitelisted(Context context, String identifier) {
        boolean whatsAppWhitelisted;
        boolean businessWhitelisted;
        try {
            PackageManager pm = context.getPackageManager();
            if (!isWhatsAppEnabled(pm) && !isBusinessEnabled(pm)) {
                return false;
            }
            whatsAppWhitelisted = isWhatsAppWhitelisted(context, identifier);
            businessWhitelisted = isBusinessWhitelisted(context, identifier);
        } catch (Exception e) {
            return false;
        }
        // Both must be true; a disabled app already reports true, so it never blocks the result.
        return whatsAppWhitelisted && businessWhitelisted;
    }

    private static boolean queryWhitelistProvider(
        Context context,
        String identifier,
        String packageName) {
        PackageManager pm = context.getPackageManager();

        // A missing or disabled app returns true here, so only installed, enabled apps can reject
        // a pack.
        if (!isPackageEnabled(packageName, pm)) {

            return true;
        }

        String providerName = packageName + whitelistProviderSuffix;

        ProviderInfo appProvider = pm.resolveContentProvider(providerName, PackageManager.GET_META_DATA);
        // The app is enabled but exposes no whitelist provider, which counts as not whitelisted.
        if (appProvider == null) {

            return false;
        }

        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(providerName).appendPath(whitelistPath).appendQueryParameter("authority", providerAuthority).appendQueryParameter("identifier", identifier).build();

        Cursor c = context.getContentResolver().query(uri, null, null, null, null);

        try {
            // Only the first row is read, and only an int of 1 in the result column means
            // whitelisted; a null or empty cursor gives false, and a missing column throws, which
            // isWhitelisted turns into false.
            if (c != null && c.moveToFirst()) {

                int index = c.getColumnIndexOrThrow(resultColumn);

                return c.getInt(index) == 1;
            }
        } finally {
            // Closed in finally, so the cursor is released on every return path.
            if (c != null) c.close();
        }

        return false;
    }

    public static boolean isPackageEnabled(String packageName, PackageManager pm) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // An uninstalled package raises NameNotFoundException and an app disabled by the user
            // has enabled false; both give false.
            return ai != null && ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWhatsAppEnabled(PackageManager pm) {
        return isPackageEnabled(whatsAppPackage, pm);
    }

    public static boolean isBusinessEnabled(PackageManager pm) {
        return isPackageEnabled(businessPackage, pm);
    }

    public static boolean isWhatsAppWhitelisted(Context c, String identifier) {
        return queryWhitelistProvider(c, identifier, whatsAppPackage);
    }

    public static boolean isBusinessWhitelisted(Context c, String identifier) {
        return queryWhitelistProvider(c, identifier, businessPackage);
    }

    /**
     * True when either the regular or the business app is installed and enabled.
     */
    public static boolean isAnyWhatsAppEnabled(PackageManager packageManager) {
        return isPackageEnabled(whatsAppPackage, packageManager) ||
            isPackageEnabled(businessPackage, packageManager);
    }
}
