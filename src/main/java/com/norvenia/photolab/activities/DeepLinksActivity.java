/*
 * Takes a push-notification or link intent, builds the intent for the content it points to, and
 * either starts it at once or waits for a config sync to finish first. onCreate may first hand the
 * launch intent to another installed package's copy of this class for users without a stored pro
 * purchase. Otherwise it calls buildViewIntent, which tries these sources in order: push extras,
 * the custom-scheme url link, http(s) links with a navigate parameter, http(s) path links on one
 * host, and other custom-scheme navigate links. createServiceIntent maps the navigate value to a
 * DeepLinksService.LinkType and sets mNeedsLoading. While loading is needed a full-screen spinner
 * stays up until onStart or a ConfigLoadingEndEvent calls followViewIntent. A sticky
 * StartFromDeeplinkEvent with the matching session id rebuilds a task stack and finishes.
 */
package com.norvenia.photolab.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.StartFromDeeplinkEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import icepick.State;

import java.net.URLDecoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeepLinksActivity extends BaseActivity {
    private static final String TAG = Utils.getTag(DeepLinksActivity.class);
    /**
     * Set only when mNeedsLoading is true; followViewIntent starts it once loading is over.
     */
    @State
    @Nullable
    protected Intent mViewIntent;
    /**
     * Written only inside createServiceIntent; when false, onCreate starts the target and finishes
     * without showing the loading screen.
     */
    private boolean mNeedsLoading = false;
    /**
     * Makes followViewIntent run its body at most once, even when both onStart and
     * ConfigLoadingEndEvent call it.
     */
    @State
    protected boolean mFollowed = false;
    /**
     * Set by the url-link branch and the path-segment branch; it makes followViewIntent finish
     * right after starting the target, and makes createServiceIntent pass useFullLink as false.
     */
    @State
    protected boolean mSyncFollow = false;
    /**
     * New value from BaseEvent.newSessionId for each service intent; the sticky
     * StartFromDeeplinkEvent is handled only when its sessionId equals this value.
     */
    @State
    protected double mSessionId;

    /**
     * buildViewIntent reads back only these "push_*" and "is_push" extras, and it takes the
     * push branch only when isPush is true.
     */
    public static Intent buildPushIntent(@NonNull Context context, @Nullable String trackingInfo,
                                         String deliver, String reason, boolean inForeground,
                                         boolean isPush) {
        Intent intent = new Intent(context, DeepLinksActivity.class);
        Bundle data = new Bundle();
        data.putString("push_action", trackingInfo);
        data.putString("push_v1", deliver);
        data.putString("push_v2", reason);
        data.putBoolean("push_in_foreground", inForeground);
        data.putBoolean("is_push", isPush);
        intent.putExtras(data);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved bundle is never handed to the superclass; it receives null.
        super.onCreate(null);

        Intent launchIntent = getIntent();

        // For users without a stored pro purchase, the unchanged launch intent is forwarded to a
        // component with this same class name in another package, if that package is installed.
        if (launchIntent != null && !BillingWrapper.isProStored(this)) {
            Uri startData = launchIntent.getData();
            // disable is true only for the custom-scheme navigate/tab link whose id parameter is
            // the string "7000"; such a link is always handled here rather than forwarded.
            boolean disable = !Utils.isEmptyUri(startData)
                    && Integer.toString(7000).equals(startData.getQueryParameter("id"))
                    && "tab".equals(startData.getLastPathSegment())
                    && "aiportraits".equals(startData.getScheme())
                    && "navigate".equals(startData.getHost());

            // A non-null launch intent means the other package is installed. Any failure while
            // starting it is logged, and handling then falls through to this activity's own
            // routing.
            if (!disable && getPackageManager().getLaunchIntentForPackage("com.norvenia.photolabpro") != null) {
                try {
                    Intent intent = new Intent(launchIntent);
                    intent.setComponent(new ComponentName("com.norvenia.photolabpro", getClass().getName()));
                    startActivity(intent);
                    finish();
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, this);
                }
            }
        }

        Intent intent = buildViewIntent();

        // Null means no usable link, so the main screen opens in a new task instead.
        if (intent == null) {
            Utils.startActivitySafely(this, withClearTaskFlags(MainActivity.createIntent(this)));
            finish();
            return;
        }

        // No sync is pending, so the target starts now. startTarget picks service or activity
        // start from the intent's component.
        if (!mNeedsLoading) {
            startTarget(withClearTaskFlags(intent));
            finish();
            return;
        }

        mViewIntent = intent;

        // The theme is set before setContentView so the loading layout inflates with it.
        setTheme(R.style.Theme_Photo_Styled);
        setContentView(R.layout.loading_fullscreen_content);
        findViewById(R.id.fullscreen_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Finishes only when no loading was needed or mSyncFollow is set. Otherwise the activity stays
     * open until the sticky StartFromDeeplinkEvent handler finishes it.
     */
    private void followViewIntent() {
        if (mFollowed) {
            return;
        }
        mFollowed = true;

        Intent intent = mViewIntent;
        if (intent == null) {
            return;
        }

        startTarget(withClearTaskFlags(intent));
        if (!mNeedsLoading || mSyncFollow) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // startUpdate returning false is treated as no sync running, so the target is followed
        // now; when it returns true, the activity waits for ConfigLoadingEndEvent.
        if (mNeedsLoading && !SyncConfigService.startUpdate(getApplicationContext(), true, TAG)) {
            followViewIntent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        // Events are ignored unless this activity is waiting on a sync.
        if (isFinishedOrDestroyed() || !mNeedsLoading) {
            return;
        }
        followViewIntent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StartFromDeeplinkEvent event) {
        // The event is sticky and may belong to another launch; only the one carrying this
        // activity's session id is acted on.
        if (isFinishedOrDestroyed() || event.sessionId != mSessionId) {
            return;
        }
        // Starts every intent from the event's task stack at once, so the target opens with its
        // back stack.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        for (Intent intent : event.taskStack.getIntents()) {
            taskStackBuilder.addNextIntent(intent);
        }
        taskStackBuilder.startActivities();
        finish();
        // Removing the sticky event keeps it from being delivered again to later subscribers.
        EventBus.getDefault().removeStickyEvent(StartFromDeeplinkEvent.class);
    }


    /**
     * Each block returns as soon as it builds an intent. A block that fails or does not match
     * falls through to the next, and null means nothing matched.
     */
    private Intent buildViewIntent() {
        final Intent intent = getIntent();
        if (intent == null) {
            return null;
        }

        String action = intent.getStringExtra("push_action");

        // The push branch records the open, refreshes the feed and preloads banners before it even
        // looks at the action. An empty action falls through to the intent's link data.
        if (intent.getBooleanExtra("is_push", false)) {
            try {
                final String deliver = intent.getStringExtra("push_v1");
                final String reason = intent.getStringExtra("push_v2");
                final boolean inForeground = intent.getBooleanExtra("push_in_foreground", false);
                AnalyticsDeviceBasicInfo.incrementNotificationsCounter(this);
                FeedLoader.notifyFeedChanged(this);
                WebBannerPreloaderService.preloadAll(this);
                AnalyticsEvent.notificationOpened(this, inForeground, deliver, reason, action);

                if (!Utils.isEmpty(action)) {
                    // A leading '?' makes the whole action string a query, so getQueryParameter
                    // reads its pairs. For example, "navigate=fx&id=12" gives navigate "fx" and id
                    // "12".
                    Uri deeplink = Uri.parse('?' + action);
                    final String navigate = deeplink.getQueryParameter("navigate");

                    if ("url".equals(navigate)) {
                        final Uri uri = Uri.parse(deeplink.getQueryParameter("url"));
                        return createBrowsableViewIntent(uri);
                    }

                    return createServiceIntent(deeplink, navigate,
                            action, deliver, reason, inForeground, null,
                            AnalyticsEvent.DeeplinkType.NOTIFICATION, null);
                }
            } catch (Throwable e) {
                // Any failure here falls through to the link carried in the intent's data.
                Log.e(TAG, "Redirect failed", e);
            } // fallback on http deeplink link
        }

        Uri deeplink = intent.getData();
        if (Utils.isEmptyUri(deeplink)) {
            Log.e(TAG, "Missing DeepLink info");
            return null;
        }

        String scheme = deeplink.getScheme();
        try {
            // A custom-scheme navigate/url link opens its url parameter in a browser.
            if ("aiportraits".equals(scheme)
                    &&
                    "navigate".equals(deeplink.getHost())
                    &&
                    "url".equals(deeplink.getLastPathSegment())) {

                final String url = deeplink.getQueryParameter("url");
                if (url != null) {
                    AnalyticsEvent.deeplinkOpened(this, deeplink, true, AnalyticsEvent.DeeplinkType.PHOTOLAB, null, null);
                    // getQueryParameter has already decoded once, and URLDecoder decodes again,
                    // also turning '+' into a space. For example, a parameter sent as "a%253Fb"
                    // becomes "a%3Fb" and then "a?b".
                    final Uri viewUri = Uri.parse(URLDecoder.decode(url, "utf-8"));
                    // With mSyncFollow set, followViewIntent finishes right after starting the
                    // target.
                    mSyncFollow = true;
                    return createBrowsableViewIntent(viewUri);
                }
            }
        } catch (Throwable e) {
            AnalyticsEvent.deeplinkOpened(this, null, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null, null);
            Log.e(TAG, "Redirect failed", e);
        }

        try {
            // Web links with a navigate parameter carry v1, v2 and action as query parameters.
            // Without navigate they fall through to the next block.
            if ("http".equals(scheme)
                    ||
                    "https".equals(scheme)
                ) {

                final String navigate = deeplink.getQueryParameter("navigate");

                if (navigate != null) {
                    String v1 = deeplink.getQueryParameter("v1");
                    String v2 = deeplink.getQueryParameter("v2");
                    action = deeplink.getQueryParameter("action");

                    return createServiceIntent(deeplink, navigate, action, v1, v2,
                            false, null, AnalyticsEvent.DeeplinkType.FIREBASE, null);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, deeplink.toString(), e);
            AnalyticsEvent.deeplinkOpened(this, deeplink, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null, null);
        }

        try {
            // For this host, the first path segment is the navigate value and the second must be a
            // numeric id. For example, path "/fx/12" gives navigate "fx" and id 12. A non-numeric
            // id throws, is logged, and ends as null because the scheme check below fails.
            if (("http".equals(scheme) || "https".equals(scheme)) && "photo-site.example".equals(deeplink.getHost())) {

                final List<String> segments = deeplink.getPathSegments();
                if (segments != null && segments.size() >= 2) {
                    mSyncFollow = true;
                    return createServiceIntent(deeplink, segments.get(0), action, null, null, false,
                            Integer.parseInt(segments.get(1)),
                            AnalyticsEvent.DeeplinkType.UNIVERSAL, null);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, deeplink.toString(), e);
            AnalyticsEvent.deeplinkOpened(this, deeplink, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null, null);
        }
        new StringBuilder("DeepLink uri: ").append(deeplink);
        // Anything left must use the custom scheme with host navigate; it then yields null.
        if (!"aiportraits".equals(deeplink.getScheme())
                ||
                !"navigate".equals(deeplink.getHost())) {
            Log.e(TAG, "DeepLink corrupted");
            return null;
        }

        try {
            // Here the navigate value is the last path segment, not a query parameter.
            final String navigate = deeplink.getLastPathSegment();
            final String v1 = deeplink.getQueryParameter("v1");
            final String v2 = deeplink.getQueryParameter("v2");
            String isApp = deeplink.getQueryParameter("af_deeplink");
            // The af_deeplink check is case-insensitive: "TRUE" and "true" both select the
            // APPSFLYER type.
            boolean appFlyer = isApp == null ? false : "true".equals(isApp.toLowerCase());

            String installTime = intent.getStringExtra("install_time");

            return createServiceIntent(deeplink, navigate,
                    deeplink.getQueryParameter("action"),
                    v1, v2, false, null, appFlyer ? AnalyticsEvent.DeeplinkType.APPSFLYER : AnalyticsEvent.DeeplinkType.OTHER, installTime);
        } catch (Throwable e) {
            Log.e(TAG, deeplink.toString(), e);
            AnalyticsEvent.deeplinkOpened(this, deeplink, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null, null);
            return null;
        }
    }

    /**
     * Returns null for an empty navigate value, a negative id or an unknown navigate value. A
     * missing or non-numeric id parameter throws NumberFormatException into the caller's catch.
     */
    private Intent createServiceIntent(@NonNull Uri uri, String navigate,
                                       @Nullable String action, String v1, String v2,
                                       boolean inForeground, @Nullable Integer id, AnalyticsEvent.DeeplinkType type, String installTime) {
        if (Utils.isEmpty(navigate)) {
            return null;
        }

        DeepLinksService.LinkType linkType;

        boolean comment = "comment".equals(navigate);
        boolean isTag = "tag".equals(navigate);
        int sourceId = 0;
        // Tag links carry no numeric id, so sourceId stays 0.
        if (!isTag) {
            // An explicit id, as from path segments, wins. Otherwise comment links read comment_id
            // and all others read id.
            sourceId = (id != null) ? id :
                    Integer.parseInt(uri.getQueryParameter(comment ? "comment_id" : "id"));
            if (sourceId < 0) {
                Log.e(TAG, "Incorrect id: " + sourceId);
                return null;
            }
        }

        mSessionId = BaseEvent.newSessionId();

        // A VIEW action never waits for a sync. For any other action, startUpdate's result decides
        // whether the loading screen is shown.
        mNeedsLoading = !Intent.ACTION_VIEW.equals(action) &&
                SyncConfigService.startUpdate(getApplicationContext(), false, TAG);

        // True only when the activity will wait on the sync and mSyncFollow is not set.
        final boolean useFullLink = !mSyncFollow && mNeedsLoading;

        // Short aliases map onto the same types: "d" to Combo, "u" to User and "c" to Related.
        switch (navigate) {
            case "tab":
                linkType = DeepLinksService.LinkType.Tab;
                break;
            case "combo":
            case "d":
                linkType = DeepLinksService.LinkType.Combo;
                break;
            case "fx":
                linkType = DeepLinksService.LinkType.Template;
                break;
            case "group":
                linkType = DeepLinksService.LinkType.Category;
                break;
            case "tag":
                linkType = DeepLinksService.LinkType.Tag;
                break;
            case "user":
            case "u":
                linkType = DeepLinksService.LinkType.User;
                break;
            case "related":
            case "c":
                linkType = DeepLinksService.LinkType.Related;
                break;
            case "comment":
                linkType = DeepLinksService.LinkType.Comment;
                break;
            default:
                return null;
        }

        // Tag adds the tag query parameter, and Comment adds a parsed combo_id, which throws if
        // missing. Every other type uses the plain createPushIntent.
        switch (linkType) {
            case Category:
                return DeepLinksService.createPushIntent(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, type, installTime);
            case Combo:
            case Template:
                return DeepLinksService.createPushIntent(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, type, installTime);
            case User:
                return DeepLinksService.createPushIntent(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, type, installTime);
            case Tag:
                String tag = uri.getQueryParameter("tag");
                return DeepLinksService.createPushIntentWithHashtag(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, tag, type, installTime);
            case Tab:
                return DeepLinksService.createPushIntent(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, type, installTime);
            case Related:
                return DeepLinksService.createPushIntent(this, uri, linkType,
                        sourceId, v1, v2, inForeground, action, useFullLink, mSessionId, type, installTime);
            case Comment:
                int comboId = Integer.parseInt(uri.getQueryParameter("combo_id"));
                return DeepLinksService.createPushIntentWithParent(this, uri, linkType,
                        sourceId, comboId, v1, v2, inForeground, action, useFullLink, mSessionId, null, type, installTime);
            default:
                return null;
        }
    }

    /**
     * Clearing the component and selector leaves the system to resolve the intent only by action,
     * category and data.
     */
    private static Intent createBrowsableViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * A DeepLinksService intent is started as a service; a browser intent as an activity.
     */
    private void startTarget(Intent intent) {
        // The decision compares the component's class name with DeepLinksService; intents with no
        // component go to startActivitySafely.
        if (intent.getComponent() != null
                && DeepLinksService.class.getName().equals(intent.getComponent().getClassName())) {
            Utils.startServiceSafely(this, intent);
        } else {
            Utils.startActivitySafely(this, intent);
        }
    }

    /**
     * setFlags replaces any flags already on the intent, and the passed intent itself is changed
     * and returned.
     */
    private static Intent withClearTaskFlags(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
