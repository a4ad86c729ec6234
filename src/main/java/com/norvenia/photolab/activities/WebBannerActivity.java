/*
 * Shows a web banner for one placement in a full-screen WebView and turns the page's callback URIs
 * into purchase, close, share and keyboard actions. onCreate reads the Banner from the intent
 * extras and builds the WebView with JavaScript enabled. onStart starts a PlacementLoader, and
 * onLoadFinished loads the URL it returns. When exactly that URL finishes loading,
 * BannerWebViewClient clears history, runs the before_shown script and logs the shown event.
 * onStop blanks and pauses the page, while onDestroy destroys the WebView and may preload the next
 * banner on a background thread; static helpers decide on and build the on-launch banner.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.controls.ErrorWrapperWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Locale;

public class WebBannerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {

    public static final String TAG = Utils.getTag(WebBannerActivity.class);

    /**
     * Read from the intent in onCreate; when it is null the activity closes before any WebView is
     * built.
     */
    Banner banner;
    /**
     * Stays null until onLoadFinished receives a result with a non-empty URL, so analytics calls
     * pass a null id before then; onPageFinished compares its url with the finished page.
     */
    PlacementLoader.PlacementResult placementResult;

    /**
     * Stays null when onCreate closed early, which is why onStart, onStop and onDestroy check it.
     */
    WebView webView;
    String beforeShownScript;

    @Override
    public final Loader<PlacementLoader.PlacementResult> onCreateLoader(int id, Bundle args) {
        // The loader works from the banner read in onCreate; the id and args are not used.
        return new PlacementLoader(this, banner);
    }

    @Override
    public final void onLoaderReset(Loader<PlacementLoader.PlacementResult> loader) {
    }

    @Override
    public final void onLoadFinished(Loader<PlacementLoader.PlacementResult> loader, PlacementLoader.PlacementResult result) {
        // A result that arrives after finish is dropped, since onDestroy may already have
        // destroyed the WebView.
        if (isFinishedOrDestroyed()) {
            return;
        }

        // Without a WebView or a page URL there is nothing to display, so the activity leaves
        // through closeBanner.
        if (webView == null || banner == null || result == null || Utils.isEmpty(result.url)) {
            closeBanner();
            return;
        }

        try {
            // Stored before loading so that onPageFinished can recognise this URL when it
            // finishes.
            placementResult = result;
            webView.loadUrl(result.url);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, this);
            closeBanner();
        }
    }

    /**
     * Returns true only when the on-launch setting is on, a page exists as an asset or as an
     * existing cached file, and the pro package named below has no launch intent. Any exception is
     * logged and yields false.
     */
    public static boolean shouldShowOnLaunchBanner(Context context) {
        try {
            if (Settings.isOnLaunchWebProBanner(context)) {
                // An empty asset name means no bundled page, so a cached copy must already exist
                // on disk.
                if (Utils.isEmpty(Banner.getAssetsFileName(context, "on_launch"))) {
                    Banner banner = new Banner("on_launch");
                    Banner.BannerInfo info = banner.getBannerInfo(context);
                    if (info == null || info.cacheFile == null || !info.cacheFile.exists()) {
                        return false;
                    }
                }

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher entry.
                return context.getPackageManager().getLaunchIntentForPackage("com.norvenia.photolabpro") == null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }

        return false;
    }

    public static void launchOnLaunchBanner(Activity activity) {
        // The shown flag is set as soon as the launch is requested.
        activity.startActivityForResult(createIntent(activity, new Banner("on_launch")),
                MainActivity.REQUEST_WEBBANNER);
        Settings.setOnLaunchWebProBannerShowed(activity);
    }

    /**
     * Chooses the portrait subclass when portrait must be held and passes the banner under
     * Banner.EXTRA, the key that onCreate reads back.
     */
    public static Intent createIntent(Context context, Banner banner) {
        Class<? extends WebBannerActivity> cls = Utils.shouldHoldPortraitOrientation(context) ?
                WebBannerActivityPortrait.class : WebBannerActivity.class;
        Intent intent = new Intent(context, cls);
        Bundle extras = new Bundle();
        extras.putParcelable(Banner.EXTRA, banner);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null) {
            try {
                // Resumes the WebView that onStop paused. initLoader reuses the loader with this
                // id when one exists, so its result can reach onLoadFinished again and reload the
                // page that onStop blanked.
                webView.onResume();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, this);
            }
            LoaderManager.getInstance(this).initLoader(1513137171, null, this);
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            try {
                // Loading about:blank before pausing stops the banner page while the activity is
                // hidden; the real URL is loaded again through the loader on the next start.
                webView.loadUrl("about:blank");
                webView.onPause();
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.logException(ex, this);
            }
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Preloading needs the placement id from the loader result, so it is skipped when no
        // result arrived. It runs on a new thread with the application context because the
        // activity is ending.
        if (banner != null && placementResult != null && !Utils.isEmpty(placementResult.id)) {
            final Context applicationContext = getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    banner.preloadNext(applicationContext, placementResult.id);
                }
            }).start();
        }

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected final void onProVersionJustBought(boolean promo,
                                                boolean consumed, boolean fromLocalPrefs) {
        // Any pro purchase reported to this activity closes the banner through closeBanner.
        closeBanner();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        banner = getIntent().getParcelableExtra(Banner.EXTRA);
        // && binds tighter than ||, so this reads banner == null || (isPro && !showToPro). A pro
        // user sees the banner only when the banner allows it.
        if (banner == null || BillingWrapper.isProStored(this) && !Banner.isShowToProUsers(banner)) {
            closeBanner();
            return;
        }

        // The placement is passed as a JS string. For example, placement "main" gives
        // "before_shown("main");".
        beforeShownScript = String.format(Locale.US, "before_shown(\"%s\");", banner.getPlacement());

        try {
            // Construction and JavaScript setup are guarded: on failure the error is logged and
            // the banner closes before setContentView is reached.
            webView = new WebView(this);
            webView.setWebViewClient(new BannerWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, this);
            e.printStackTrace();
            closeBanner();
            return;
        }
        setContentView(webView);

        setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public final boolean handleBackPressed(boolean isUp) {
                if (isFinishedOrDestroyed()) {
                    return false;
                }
                AnalyticsEvent.webBannerClosed(WebBannerActivity.this,
                        placementResult == null ? null : placementResult.id,
                        banner.getPlacement());
                return false;
            }
        });
    }

    /**
     * Catches callback URIs from the banner page and passes them to actionProcessor, letting other
     * URLs load normally. It also reports load errors and marks the placement page as shown.
     */
    private class BannerWebViewClient extends ErrorWrapperWebViewClient {
        // Assigned before actionProcessor, whose initializer reads it
        final WebBannerActivity activity = WebBannerActivity.this;

        /**
         * placementResult is still null when onCreate builds this client, so the purchase
         * processor receives a null id; the overrides call getProductId() for their analytics. The
         * purchase processor and the close/share/keyboard processor are combined here.
         */
        private final WebActionUriParser.ActionProcessor actionProcessor = new WebActionUriParser.MultiActionProcessor(
                new WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor(activity.placementResult == null ? null : activity.placementResult.id, activity.banner.getPlacement()) {
                    @Override
                    public final BaseActivity findActivity() {
                        if (activity.isFinishedOrDestroyed()) {
                            return null;
                        }

                        return activity;
                    }

                    // Each button override logs a tap labelled with the sku, "ultimate_pro" or
                    // "restore" before it delegates to the base behaviour.
                    @Override
                    public final boolean purchaseInapp(String sku) {
                        AnalyticsEvent.webBannerButtonTap(activity.getApplicationContext(),
                                sku, getProductId(), activity.banner.getPlacement(), null);
                        return super.purchaseInapp(sku);
                    }

                    @Override
                    public final boolean showPro(String payload) {
                        AnalyticsEvent.webBannerButtonTap(activity.getApplicationContext(),
                                "ultimate_pro", getProductId(), activity.banner.getPlacement(), null);
                        return super.showPro(payload);
                    }

                    @Override
                    public final boolean restorePurchase(String payload) {
                        AnalyticsEvent.webBannerButtonTap(activity.getApplicationContext(),
                                "restore", getProductId(), activity.banner.getPlacement(), null);
                        return super.restorePurchase(payload);
                    }

                    @Override
                    public final boolean buyPro() {
                        return super.buyPro();
                    }
                }, new WebActionUriParser.ActionProcessor() {
            @Override
            public final boolean process(String action, Uri data) {
                // Handles close, share-to-photolab and keyboard, and returns false for any other
                // action. Each case refuses to act once the activity is finishing or destroyed.
                switch (action) {
                    case "close":
                        if (activity.isFinishedOrDestroyed()) {
                            return false;
                        }
                        AnalyticsEvent.webBannerClosed(activity.getApplicationContext(),
                                activity.placementResult == null ? null : activity.placementResult.id,
                                activity.banner.getPlacement());
                        // Finishing without setResult leaves the caller with RESULT_CANCELED,
                        // whereas share-to-photolab and keyboard return RESULT_OK.
                        activity.finish();
                        return true;
                    case "share-to-photolab":
                        if (activity.isFinishedOrDestroyed()) {
                            return false;
                        }
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        return true;
                    case "keyboard":
                        // Refused when no keyboard is available; otherwise it opens the keyboard
                        // photo chooser, returns RESULT_OK and closes.
                        if (activity.isFinishedOrDestroyed() || !Utils.isKeyboardAvailable(activity)) {
                            return false;
                        }
                        AnalyticsEvent.webBannerButtonTap(activity, "keyboard_default", activity.placementResult == null ? null : activity.placementResult.id, activity.banner.getPlacement(), null);

                        Intent intent = KbdPhotoChooserActivity.createOtherIntent();
                        activity.startActivity(intent);
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        return true;
                }
                return false;
            }
        }
        );

        private BannerWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (WebActionUriParser.isCallbackUri(url)) {
                WebActionUriParser.dispatch(url, actionProcessor);
                return true;
            }
            return false;
        }

        /**
         * The request overload does the same on Lollipop and later; a null request or an empty URI
         * lets the WebView load normally.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                Uri uri = request.getUrl();
                if (!Utils.isEmptyUri(uri)) {
                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.dispatch(uri, actionProcessor);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }

        @Override
        public final void onWebError(String failingUrl, Integer status, String description) {
            // The URL is appended for the log: a description "Not Found" becomes "Not Found, url:
            // " followed by the URL, and a null description becomes "null, url: …". Errors are
            // only logged and the banner stays open.
            description += ", url: " + failingUrl;

            Exception e = new HttpException(status, description);

            e.printStackTrace();
            AnalyticsUtils.logException(e, activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.w(TAG, "onPageFinished: " + url);
            if (view == null) {
                return;
            }

            // Only the page loaded from the placement result counts; pages that finish with any
            // other URL are ignored, so the script and shown event fire only for that URL.
            if (url == null || activity.placementResult == null || !url.equals(activity.placementResult.url)) {
                return;
            }

            if (activity.webView != null) {
                // Clearing history at this point leaves the placement page as the WebView's only
                // history entry.
                activity.webView.clearHistory();
            }

            try {
                Log.w(TAG, "Execute JS: " + activity.beforeShownScript);
                // A script failure is logged but does not stop the shown event below.
                Utils.evaluateJs(view, activity.beforeShownScript);
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, activity);
                e.printStackTrace();
            }

            AnalyticsEvent.webBannerShown(view.getContext(),
                    activity.placementResult == null ? null : activity.placementResult.id,
                    activity.banner.getPlacement(), null);
        }
    }

    /**
     * Every early exit and every pro purchase pass through here, so for the keyboard placement a
     * banner that could not show still leads to the chooser.
     */
    private void closeBanner() {
        // For the "keyboard" placement it first opens the keyboard photo chooser.
        if (banner != null && "keyboard".equals(banner.getPlacement())) {
            startActivity(KbdPhotoChooserActivity.createOtherIntent());
        }
        finish();
    }
}
