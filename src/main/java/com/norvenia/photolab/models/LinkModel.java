/*
 * Describes a content cell that opens something when tapped: a web banner, an in-app screen,
 * another app or its store page, a URL, or a purchase. Models come from a config link, from a copy
 * that takes a new id, or from a database row whose extras JSON holds the fields. onClick picks
 * the first non-empty target in a fixed order, logs the click with that target's type, and then
 * launches any intent it built.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.DeepLinksActivity;
import com.norvenia.photolab.activities.WebBannerActivity;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import org.json.JSONObject;

public class LinkModel extends TypedContent {
    private static final String TYPE = "link";
    public static final String TAG = Utils.getClassTag(LinkModel.class);

    public final String preview;
    public final String title;
    public final String url;
    public final String appBundle;
    public final String navigate;
    public final String inAppId;
    public final String webBannerPlacement;

    public LinkModel(Content.Link link) {
        // A config title is stored as its JSON text, and a null title stays null.
        this(link.id, link.preview, link.title == null ? null : link.title.getJson(), link.url, link.appBundle,
                link.navigate, link.inAppId, link.webBannerPlacement);
    }

    public LinkModel(long id, LinkModel link) {
        this(id, link.preview, link.title, link.url, link.appBundle, link.navigate, link.inAppId, link.webBannerPlacement);
    }

    public LinkModel(long id, String preview, String title, String url,
                     String appBundle, String navigate, String inAppId, String webBannerPlacement) {
        super(id, TYPE);
        this.preview = preview;
        this.title = title;
        this.url = url;
        this.appBundle = appBundle;
        this.navigate = navigate;
        this.inAppId = inAppId;
        this.webBannerPlacement = webBannerPlacement;
    }

    public LinkModel(Context context, Cursor cursor, ColumnIndex.Link index) {
        // The id is read from the same extras JSON in a helper, because the parent constructor
        // must run before any other statement here.
        super(getIdFromExtras(cursor, index), TYPE);

        String preview = "", title = "", url = null;
        String appBundle = null, navigate = null, inAppId = null;
        String webBannerPlacement = null;

        try {
            JSONObject extras = new JSONObject(cursor.getString(index.extras));
            // preview and title are required and throw when absent, while the other keys use
            // optString, which returns an empty string for a missing key. A failure keeps the
            // values read before it: a missing title leaves the parsed preview, an empty title and
            // a null url.
            preview = extras.getString("preview");
            title = extras.getString("title");
            url = extras.optString("url");
            appBundle = extras.optString("app_bundle");
            navigate = extras.optString("navigate");
            inAppId = extras.optString("in_app_id");
            webBannerPlacement = extras.optString("web_banner_placement");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.preview = preview;
        this.title = title;
        this.url = url;
        this.appBundle = appBundle;
        this.navigate = navigate;
        this.inAppId = inAppId;
        this.webBannerPlacement = webBannerPlacement;
    }

    private static long getIdFromExtras(Cursor cursor, ColumnIndex.Link index) {
        try {
            JSONObject extras = new JSONObject(cursor.getString(index.extras));
            return extras.optLong("id");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A missing extras value or malformed JSON yields id 0, and optLong also gives 0 when the
        // id key is missing.
        return 0;
    }

    public void onClick(BaseActivity activity, ToolbarFragment fragment) {
        String type = null;
        Intent intent = null;

        // The branch order sets the priority: web banner placement, then navigate, then app
        // bundle, then URL, then in-app id. Only the first non-empty one acts.
        if (!Utils.isEmpty(webBannerPlacement)) {
            type = "web_banner_placement";
            intent = WebBannerActivity.createIntent(activity, new Banner(webBannerPlacement));
        } else if (!Utils.isEmpty(navigate)) {
            type = "screen";
            intent = DeepLinksActivity.buildPushIntent(activity, navigate, null, null, true, false);
        } else if (!Utils.isEmpty(appBundle)) {
            type = "store";
            AnalyticsEvent.logAdEvent(activity, "banner_house_ad");
            PackageManager pm = activity.getPackageManager();
            Intent appIntent = pm.getLaunchIntentForPackage(appBundle);
            // An installed app is launched directly and logged as store_installed; otherwise the
            // store page for the bundle opens.
            if (appIntent != null) {
                type = "store_installed";
                intent = appIntent;
            } else {
                intent = BuildConfig.MARKET.getMarketIntent(activity, appBundle, "banner", "house_ad");
            }
        } else if (!Utils.isEmpty(url)) {
            type = "url";
            intent = new Intent(Intent.ACTION_VIEW, Utils.parseUri(url));
        } else if (!Utils.isEmpty((CharSequence) inAppId) && Settings.isGoProInAppEnable(activity) &&
                !BillingWrapper.isProStored(activity) &&
                activity.getPackageManager().getLaunchIntentForPackage("com.norvenia.photolabpro") == null) {
            // This branch builds no intent and starts the purchase directly. It runs only when the
            // pro purchase is enabled, pro is not stored yet, and the named pro package is not
            // installed.
            type = "inapp";
            activity.purchaseGoPro(inAppId, null, "native_cell");
        }

        // The click is logged even when no branch matched, and then the type is null.
        AnalyticsEvent.contentLinkClicked(activity, Long.toString(id), type);

        if (intent != null) {
            try {
                if (fragment != null) {
                    // Starting through the fragment also records the click time on it; the
                    // activity path does not.
                    fragment.startActivity(intent);
                    fragment.lastClickTime = SystemClock.elapsedRealtime();
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable e) {
                // A launch failure, such as no app being able to handle the intent, is printed and
                // reported instead of thrown.
                e.printStackTrace();
                AnalyticsUtils.logException(e, activity);
            }
        }
    }
}
