/*
 * Loads an HTML ad into a WebView and shows it in a container. load() builds a WebView with
 * JavaScript enabled, and a background task fetches the ad page over HTTP, adding device
 * parameters and the WebView's user agent. On the main thread the fetched HTML is handed to the
 * WebView with loadData, and only then is it stored in the webView field. RectWebViewClient
 * reports page finish and web errors back to the ad, and it catches callback URIs from the page
 * and passes them to the purchase and proceed processors. showWithCallback keeps weak references
 * to the activity and callback that those processors read, while detach, release and dropWebView
 * clear them.
 */
package com.norvenia.photolab.ads.rect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.controls.ErrorWrapperWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.config.Settings.Ads.AdSettings;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor;
import com.norvenia.photolab.utils.WebActionUriParser.MultiActionProcessor;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebViewRectAd extends RectAd {

    private static final String TAG = Utils.getShortTag(WebViewRectAd.class);
    /**
     * Holds the placement name used in analytics events and as the purchase source.
     */
    final String placement2;
    /**
     * Set only in onPostExecute after loadData succeeds, so it is null before a successful fetch
     * and after dropWebView; every method here that uses it checks for null.
     */
    protected WebView webView;
    /**
     * Set only by showWithCallback after a successful show, and cleared by clearRefs. It is weak,
     * so holding it does not keep the callback reachable.
     */
    WeakReference<Callback> callbackRef;
    WeakReference<BaseActivity> activityRef;

    public WebViewRectAd(Context context, AdSettings settings, String placement, int index) {
        super(context, settings, placement, index);
        this.placement2 = placement;
    }

    /**
     * The new WebView stays local until the fetch finishes, and the field is assigned later by
     * LoadAsyncTask. JavaScript is enabled because sendProcessingStatus runs script in the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void load() {

        try {
            WebView webView = new WebView(context);
            // The client is set before any loading so that page finish and web errors reach this
            // ad.
            webView.setWebViewClient(new RectWebViewClient(this));
            webView.getSettings().setJavaScriptEnabled(true);

            // This only queues the fetch and returns; success or failure arrives later through
            // onPostExecute or the client.
            loadHtml(webView);

        } catch (Throwable e) {
            // On a synchronous failure, refs are dropped and the failure is reported.
            // super.load() is skipped, so the base class does not proceed.
            dropWebView();

            AnalyticsUtils.logException(e, context);
            e.printStackTrace();
            super.onFail(null, e.getMessage());
            return;
        }

        // Reached only when setup and queueing threw nothing, so the base load runs once per
        // attempt that did not fail.
        super.load();
    }

    /**
     * Protected, so a subclass can supply the HTML some other way than the HTTP fetch.
     */
    protected void loadHtml(WebView webView) {
        new LoadAsyncTask(this, webView).executeOnExecutor(Utils.SERIAL_EXECUTOR);
    }

    /**
     * The exception and mediaType fields are written in doInBackground and read in onPostExecute,
     * and AsyncTask makes the background writes visible on the main thread.
     */
    static class LoadAsyncTask extends AsyncTask<Void, Void, String> {
        final WebViewRectAd ad;
        private final WebView webView;
        /**
         * A non-null value means the fetch failed, and onPostExecute reports it before it looks at
         * the result.
         */
        private HttpException exception;
        /**
         * This is the Content-Type of the response, and it stays null when the body is missing or
         * could not be read.
         */
        private MediaType mediaType;

        public LoadAsyncTask(WebViewRectAd ad, WebView webView) {
            this.ad = ad;
            this.webView = webView;
        }

        /**
         * Returns the body text or null and never throws, because failures are recorded in the
         * exception field instead. On a non-2xx reply html is still returned, but the exception
         * takes priority later.
         */
        private String fetchHtml() {
            String html = null;
            Response response = null;

            try {
                AnalyticsEvent.adWebRequest(ad.context, "get", Integer.toString(ad.settings.id));

                // If HttpUrl.parse returns null, newBuilder throws, the catch resets parsed, and
                // the raw settings.url is passed to the builder. An invalid raw URL then throws
                // there and is caught by the outer handler.
                HttpUrl parsed = null;
                try {
                    parsed = HttpUrl.parse(ad.settings.url);
                    HttpUrl.Builder urlBuilder = parsed.newBuilder();
                    AnalyticsDeviceInfo deviceInfo = AnalyticsDeviceInfo.getInstance(ad.context);
                    deviceInfo.addParams(ad.context, urlBuilder);
                    parsed = urlBuilder.build();
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, ad.context);
                    parsed = null;
                }

                Request.Builder builder = new Request.Builder();
                if (parsed != null) {
                    builder.url(parsed);
                } else {
                    builder.url(ad.settings.url);
                }
                // The request uses the same user agent the WebView will use when rendering the
                // page.
                String userAgent = webView.getSettings().getUserAgentString();
                builder.header("User-Agent", userAgent);
                Request request =  builder.build();
                // This is a blocking call, acceptable only because it runs on the background
                // thread.
                response = OkHttpUtils.getDefaultClient().newCall(request).execute();

                ResponseBody body = null;
                try {
                    // The code is read before the body so that the response event still carries it
                    // if reading the body fails.
                    int code = response.code();
                    try {
                        body = response.body();
                        html = body.string();
                        mediaType = body.contentType();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, ad.context);
                    }
                    // only the first 40 characters of the response are logged
                    String formattedText;
                    if (Utils.isTextEmpty(html)) {
                        formattedText = null;
                    } else {
                        // A 100-character body logs its first 40 characters, and a 25-character
                        // body is logged whole.
                        formattedText = (html.length() > 40) ? html.substring(0, 40) : html;
                    }
                    AnalyticsEvent.adWebResponse(ad.context, code, formattedText,
                            "get", ad.placement2, Integer.toString(ad.settings.id));
                    // On a non-2xx reply the HttpException carries the code plus the snippet, or
                    // the status message when the body was empty. The outer catch keeps it as is.
                    if (!response.isSuccessful()) {
                        throw new HttpException(code, Utils.isTextEmpty(formattedText) ? response.message() : formattedText);
                    }
                } finally {
                    // The body is closed on every path, and the response is closed in the outer
                    // finally.
                    Utils.closeQuietly(body);
                }
            } catch (Throwable e) {
                // Any failure clears the ad's WebView and refs. Exceptions other than
                // HttpException are wrapped with a null code and their message.
                ad.dropWebView();
                AnalyticsUtils.logException(e, ad.context);
                e.printStackTrace();
                exception = (e instanceof HttpException ? (HttpException) e
                        : new HttpException(null, e.getMessage()));
            } finally {
                Utils.closeQuietly(response);
            }
            return html;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchHtml();
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task reports neither success nor failure.
            if (isCancelled()) {
                return;
            }
            if (exception != null) {
                ad.onFail(exception.code, exception.description);
                return;
            } else if (Utils.isTextEmpty(result)) {
                return;
            }

            try {
                Charset charset = null;
                if (mediaType != null) {
                    // This uses the charset from the Content-Type, or UTF-8 when the header names
                    // none. With no media type at all, "utf-8" is passed directly.
                    charset = mediaType.charset(Charset.forName("utf-8"));
                }

                webView.loadData(result,
                        OkHttpUtils.mimeTypeOrDefault(mediaType, "text/html"),
                        charset != null ? charset.toString() : "utf-8");

                // The field is assigned only after loadData has accepted the HTML, so show() never
                // gets a WebView that was never loaded.
                ad.webView = webView;
            } catch (Throwable e) {
                ad.dropWebView();
                AnalyticsUtils.logException(e, ad.context);
                e.printStackTrace();
                ad.onFail(null, e.getMessage());
            }
        }
    }

    static class RectWebViewClient extends ErrorWrapperWebViewClient {
        final WebViewRectAd ad;
        private final WebActionUriParser.ActionProcessor actionProcessor;

        private RectWebViewClient(WebViewRectAd ad) {
            this.ad = ad;
            // Both processors share this client, so they read the ad's refs, placement and index
            // through it.
            this.actionProcessor = new MultiActionProcessor(
                    new ActivityPurchaseProcessor(this, ad.placement2),
                    new ProceedProcessor(this)
            );
        }

        /**
         * This is the older overload for string URLs. Callback URIs are consumed by returning true
         * so the WebView does not navigate to them, and other URLs load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (WebActionUriParser.isCallbackUri(url)) {
                WebActionUriParser.dispatch(url, actionProcessor);
                return true;
            }

            return false;
        }

        /**
         * This overload is for API 21 and later. A null request or an empty URI falls through to
         * false, so normal loading continues.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                Uri uri = request.getUrl();
                if (!Utils.isUriEmpty(uri)) {

                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.dispatch(uri, actionProcessor);
                        return true;
                    }

                    return false;
                }
            }
            return false;
        }

        /**
         * Builds the text as "description, url: url", for example "timeout, url: u", and reports
         * it to onFail with the same code.
         */
        @Override
        public final void onWebError(String url, Integer code, String description) {
            String errText = description + ", url: " + url;
            HttpException exception = new HttpException(code, errText);
            exception.printStackTrace();
            AnalyticsUtils.logException(exception, ad.context);
            ad.onFail(code, errText);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onLoaded is called only after the base handling has run.
            super.onPageFinished(view, url);
            ad.onLoaded();
        }

        /**
         * Handles only the "proceed_to_result" action. It returns true only when a live callback
         * received onProceed, so if the callback is gone the event is still logged but false is
         * returned.
         */
        static class ProceedProcessor implements WebActionUriParser.ActionProcessor {
            final RectWebViewClient client;

            ProceedProcessor(RectWebViewClient client) {
                this.client = client;
            }

            @Override
            public final boolean process(String action, Uri uri) {
                if ("proceed_to_result".equals(action)) {
                    AnalyticsEvent.webViewAdAction(client.ad.context, action, client.ad.placement2);
                    if (client.ad.callbackRef != null) {
                        Callback callback = client.ad.callbackRef.get();
                        if (callback != null) {
                            callback.onProceed();
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Passes null to the base constructor and supplies the activity through findActivity
         * instead. The product id it reports is the ad id string.
         */
        static class ActivityPurchaseProcessor extends ActivitySubscriptionAndPurchaseActionProcessor {

            final RectWebViewClient client;

            ActivityPurchaseProcessor(RectWebViewClient client, String purchaseSource) {
                super(null, purchaseSource);
                this.client = client;
            }

            @Override
            public final String getProductId() {
                return client.ad.getAdId();
            }

            @Override
            public final BaseActivity findActivity() {
                // Returns null if showWithCallback never ran, if refs were cleared, or if the
                // activity is gone or dead.
                if (client.ad.activityRef != null) {
                    BaseActivity activity = client.ad.activityRef.get();
                    if (!Utils.isActivityDead(activity)) {
                        return activity;
                    }
                }
                return null;
            }

            @Override
            public final boolean buyPro() {
                return super.buyPro();
            }

            @Override
            public final boolean showPro(String source) {
                // An empty source is logged as "ultimate_pro", but the original source is what
                // gets passed to the base method.
                AnalyticsEvent.webViewAdPurchase(client.ad.context,
                        Utils.isTextEmpty(source) ? "ultimate_pro" : source,
                        getProductId(), client.ad.placement2, client.ad.index);
                return super.showPro(source);
            }

            @Override
            public final boolean restorePurchase(String source) {
                // An empty source is logged as "restore", and the unchanged source is passed on.
                AnalyticsEvent.webViewAdPurchase(client.ad.context,
                        Utils.isTextEmpty(source) ? "restore" : source,
                        getProductId(), client.ad.placement2, client.ad.index);
                return super.restorePurchase(source);
            }

            @Override
            public final boolean purchaseInapp(String productId) {
                AnalyticsEvent.webViewAdPurchase(client.ad.context, productId,
                        getProductId(), client.ad.placement2, client.ad.index);
                return super.purchaseInapp(productId);
            }
        }
    }

    @Override
    public final void onAttached(ViewGroup container) {
        // The WebView is resumed only when it sits in this same container, so other containers do
        // not affect it.
        try {
            if (webView != null && webView.getParent() == container) {
                webView.onResume();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, context);
        }
    }

    @Override
    public final void onDetached(ViewGroup container) {
        try {
            // The WebView is paused only when it is a child of the given container.
            if (webView != null && webView.getParent() == container) {
                webView.onPause();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, context);
        }
    }

    @Override
    public final void detach(ViewGroup container) {
        try {
            // Refs are cleared and kill runs only when the WebView was in this container and
            // removeFromParent reports success.
            if (webView != null && webView.getParent() == container) {
                if (Utils.removeFromParent(webView)) {
                    clearRefs();
                    kill();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
    }

    @Override
    public void release() {
        // kill runs only when the WebView was removed from a parent, but dropWebView runs in every
        // case.
        if (Utils.removeFromParent(webView)) {
            kill();
        }
        dropWebView();
    }

    /**
     * Drops only the reference to the WebView; destroying it is left to the kill paths.
     */
    protected void dropWebView() {
        if (webView != null) {
            webView = null;
        }
        clearRefs();
    }

    private void clearRefs() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        if (callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }
    }

    protected String getAdId() {
        // settings.id as a decimal string, for example 42 becomes "42".
        return Integer.toString(settings.id);
    }

    public final boolean sendProcessingStatus(ProcessingProgressState state, String statusText) {
        // Returns false when there is no WebView, when wasShown() is false, or when evaluating the
        // script throws.
        if (webView != null && wasShown()) {
            try {
                // The script gets a 1-based status, so ordinal 0 with text "s1" becomes
                // processing_status_changed(1,"s1");. Locale.US keeps the digits ASCII on any
                // device locale.
                String script = String.format(Locale.US, "processing_status_changed(%d,\"%s\");", state.ordinal() + 1, statusText);
                Utils.evaluateJs(webView, script);

                return true;
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, context);
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Refs are cleared first, so a plain show leaves no callback or activity for the processors.
     */
    @Override
    @Deprecated
    public final boolean show(BaseActivity activity, ViewGroup container) {
        clearRefs();

        // Requires a loaded WebView and wasShown(); otherwise nothing is added.
        if (webView == null || !wasShown()) {
            return false;
        }

        try {
            if (Utils.removeFromParent(webView)) {
                // A WebView that already had a parent is moved into the new container, and
                // scheduleKill(true) runs for it.
                scheduleKill(true);
            }
            container.addView(webView);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            return false;
        }
        // The base show and the shown event run only after the view has been added.
        super.show(activity, container);
        AnalyticsEvent.webViewAdShown(context, Integer.toString(settings.id), placement2, index);
        return true;
    }

    public final boolean showWithCallback(BaseActivity activity, ViewGroup container, Callback cb) {
        // The refs are set after show because show clears them; storing them first would wipe them
        // out.
        if (show(activity, container)) {
            this.activityRef = new WeakReference<BaseActivity>(activity);
            this.callbackRef = new WeakReference<Callback>(cb);
            return true;
        }
        return false;
    }

    /**
     * This override and the three that follow are empty, so the base logging hooks do nothing for
     * this ad. Its analytics come from the AnalyticsEvent calls in this class.
     */
    @Override
    public final void logEvent(String eventId) {
    }

    @Override
    public final void logShown() {
    }

    @Override
    public final void logRequest() {
    }

    @Override
    public final void logFail(Integer code, String error) {
    }

    /**
     * Its onProceed is called when the page sends the "proceed_to_result" action while the
     * callback is still reachable.
     */
    public interface Callback {
        void onProceed();
    }
}
