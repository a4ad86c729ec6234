/*
 * Builds app-store links for a package, one link style per enum constant, and wraps them in a view
 * Intent. getMarketIntent first tries the constant's direct-scheme link. If no installed activity
 * resolves it, the method falls back to the constant's web link. Only the Play links and the
 * developer page carry a referrer query built from the campaign and log values; the Amazon and
 * Samsung direct links carry only the package.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public enum Market {
    Play {
        @Override
        final String getDirectMarket(Context context, String appPackage, String campaign, final String log) {
            return "market://details?id=" + appPackage + buildReferrerQuery("photolabfree", campaign, log);
        }

        @Override
        final String getMarket(Context context, String appPackage, String campaign, final String log) {
            return "https://play.google.com/store/apps/details?id=" + appPackage + buildReferrerQuery("photolabfree", campaign, log);
        }
    },

    Amazon {
        @Override
        final String getDirectMarket(Context context, String appPackage, String campaign, final String log) {
            return "amzn://apps/android?p=" + appPackage;
        }

        @Override
        final String getMarket(Context context, String appPackage, String campaign, final String log) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + appPackage;
        }
    },

    Samsung {
        @Override
        final String getDirectMarket(Context context, String appPackage, String campaign, final String log) {
            return "samsungapps://ProductDetail/" + appPackage;
        }

        @Override
        final String getMarket(Context context, String appPackage, String campaign, final String log) {
            // The Samsung fallback is not a web page of its own. It uses the Play direct link when
            // something resolves it, and the Play web link otherwise.
            String url = Play.getDirectMarket(context, appPackage, campaign, log);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (Utils.canResolveIntent(context, intent)) return url;
            return Play.getMarket(context, appPackage, campaign, log);
        }
    };

    abstract String getDirectMarket(Context context, String appPackage, String campaign, final String log);

    abstract String getMarket(Context context, String appPackage, String campaign, final String log);

    /**
     * The fallback intent is returned without a second resolve check. The procedure argument is
     * passed through as the log value of the referrer.
     */
    public Intent getMarketIntent(Context context, String appPackage, String campaign, final String procedure) {
        String url = getDirectMarket(context, appPackage, campaign, procedure);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!Utils.canResolveIntent(context, intent)) {
            url = getMarket(context, appPackage, campaign, procedure);
            uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }

    public static String getPlayDev(String campaign, final String log) {
        return "https://play.google.com/store/apps/dev?id=DEVELOPER_ID" + buildReferrerQuery("photolabfree", campaign, log);
    }

    private static String buildReferrerQuery(String source, String campaign, final String log) {
        // The '=' and '&' inside the value are percent-encoded by hand (%3D, %26) so the inner
        // pairs stay inside the single referrer parameter. Campaign appears twice, as the medium
        // and as the prefix of the campaign value. Campaign and log are appended without escaping.
        return "&referrer=utm_source%3D"+source+"%26utm_medium%3D" + campaign + "%26utm_campaign%3D" + campaign + "_" + log;
    }
}
