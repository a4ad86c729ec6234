/*
 * Shows one web tab in a WebView whose URL comes from a WebTabLoader keyed by the tab id, and lets
 * the page call native code through callback URLs handled by WebTabWebViewClient. Loading starts
 * from onViewCreated or onStart; failures show a gray blank page and a snackbar, and while offline
 * a connectivity receiver is registered. An EventBus connection event reloads the tab once the
 * device is online. Native work started for the page stores the page's callback name in
 * mJsCallbackFunc and replies through runJavascript, which holds one script until the page has
 * loaded and the fragment is resumed. Back presses are offered to the page's onBackPressed()
 * script first, then to WebView history.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Space;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.WebPhotoChooserActivity;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.exceptions.NoInternetException;
import com.norvenia.photolab.loaders.WebTabLoader;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import java.util.concurrent.atomic.AtomicLong;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import com.norvenia.photolab.controls.ErrorWrapperWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import java.util.Set;

public class WebTabFragment extends ToolbarFragment
        implements LoaderManager.LoaderCallbacks<Pair<Cursor, String>>,
        BaseActivity.OnBackPressedListener, MainTabsFragment.OnPageSelectedListener,
        KeyboardVisibilityEventListener {

    public static final String logTag = Utils.getTag(WebTabFragment.class);

    /**
     * Positive id read from the arguments and used to create the WebTabLoader.
     */
    protected int tabId;

    /**
     * Read from the arguments; tags analytics events and builds tabKey.
     */
    String tabLegacyId;

    String tabKey;

    protected WebView webView;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Raw URL of the last link followed in the WebView; loadUrl compares against it and mMainUrl
     * so it doesn't reload a page already shown.
     */
    @State
    protected String mCurrentUrl;

    @State
    protected String mMainUrl;

    /**
     * Set after each loadUrl; onPageFinished then clears WebView history once, so back can't
     * return past the newly loaded page.
     */
    @State
    protected boolean mClearHistory = false;

    /**
     * Name of the page function waiting for the current native action's result; each new request
     * replaces it.
     */
    @State
    protected String mJsCallbackFunc;

    @State
    protected boolean mOnPageSelected;

    /**
     * Null before KitKat, in which case handleBackPressed never consumes a back press.
     */
    private final WebTabFragment.WebOnBackPressedListener backPressedListener = Utils.hasKitKat()
            ? new WebTabFragment.WebOnBackPressedListener(this) : null;

    private ConnectivityReceiver connectivityReceiver;

    private CallbackManager callbackManager;

    private WebTabFragment.WebTabWebViewClient webViewClient;

    /**
     * Records that applyKeyboardState recolored the status bar, so closing the keyboard undoes
     * only that change.
     */
    private boolean statusBarChanged;

    /**
     * Script that arrived while the page wasn't ready; only one is kept, and a later script
     * replaces it.
     */
    private String pendingJs;

    private Unregistrar keyboardUnregistrar;

    public static Bundle newArguments(int tabId, String tabLegacyId) {
        // The id travels under Intent.EXTRA_UID and is read back in onViewCreated, so non-positive
        // ids are refused here.
        if (tabId <= 0) throw new IllegalArgumentException("tabId");
        Bundle arguments = new Bundle();
        arguments.putInt(Intent.EXTRA_UID, tabId);
        arguments.putString("tab_legacy_id", tabLegacyId);
        return arguments;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isDead(this)) return;
        if (Utils.isOnline(getContext())) {
            unregisterConnectivityReceiver();
            ErrorHandler.hideSnackbars();
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context;
        try {
            return inflater.inflate(R.layout.web_tab, container, false);
        } catch (Throwable e) {
            context = getContext();
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            Utils.showToast(context, "Error: " + e.getMessage(), ToastType.ERROR);
            // If inflation fails, a bare Space is returned, and onViewCreated sees it and skips
            // all setup.
            return new Space(context);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The fallback Space view has none of the expected children, so setup stops here.
        if (v instanceof Space) return;

        Bundle args = getArguments();
        tabId = args.getInt(Intent.EXTRA_UID);
        tabLegacyId = args.getString("tab_legacy_id");
        tabKey = "web_tab_" + tabLegacyId;

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.about_link);
        swipeRefreshLayout.setOnRefreshListener(new WebTabFragment$1(this));
        // Swipe stays off until showError enables it, so pull-to-refresh is offered only after an
        // error.
        swipeRefreshLayout.setEnabled(false);

        webView = v.findViewById(R.id.web_view);
        // Any failure while configuring the WebView destroys it and leaves webView null; later
        // methods check for null and do nothing.
        try {
            webViewClient = createWebViewClient();
            webView.setWebViewClient(webViewClient);
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            if (Utils.hasLollipop()) {
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Throwable e) {
            releaseWebView();
            showError(e);
        }

        Context context = getActivity();
        if (!Utils.isOnline(context)) {
            showError(new NoInternetException(context));
        } else {
            // A saved WebView state restores the page and its history without the loader;
            // otherwise both URLs are cleared so loadUrl won't treat the loader's URL as already
            // shown.
            Bundle webViewState = savedInstanceState == null ? null : savedInstanceState.getBundle("web_view_state");
            if (webViewState != null && webView != null) {
                webView.restoreState(webViewState);
            } else {
                mCurrentUrl = mMainUrl = null;
                startLoad();
            }
        }

        // The registration is kept so onDestroyView can remove this listener.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(getActivity(), this);
    }

    protected WebTabFragment.WebTabWebViewClient createWebViewClient() {
        return new WebTabFragment.WebTabWebViewClient(this);
    }

    @Override
    public boolean handleBackPressed(boolean isUp) {
        // Without a KitKat listener, back presses are always left to the activity.
        if (backPressedListener != null) return backPressedListener.handleBackPressed(isUp);
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's own state goes in a nested bundle that onViewCreated restores.
        if (webView != null) {
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle("web_view_state", webViewState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        LoaderManager lm = getLoaderManager();
        // A load starts only when no loader with this id exists, such as the first start or after
        // showError destroyed it; while offline, the connectivity receiver is registered instead.
        if (lm != null && lm.getLoader(getLoaderId()) == null) {
            if (!Utils.isOnline(getContext())) {
                registerConnectivityReceiver();
            } else {
                ErrorHandler.hideSnackbars();
                refresh();
            }
        }

        if (webView != null) {
            try {
                // Paired with webView.onPause in onStop.
                webView.onResume();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, getContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.isDead(this)) return;
        // Flushes any script queued while the fragment was not resumed.
        runJavascript(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            try {
                webView.onPause();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, getContext());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardUnregistrar != null) keyboardUnregistrar.unregister();

        // Puts back pan mode and the status bar color before the view goes away.
        applyKeyboardState(false);

        releaseWebView();
    }

    @Override
    public final void onVisibilityChanged(boolean isOpen) {
        Log.i(logTag, "onKeyboard VisibilityChanged: isOpen=" + isOpen);
        applyKeyboardState(isOpen);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyKeyboardState(boolean isOpen) {
        if (Utils.isDead(this)) return;

        Window window = getActivity().getWindow();

        if (window == null) return;

        window.setSoftInputMode(isOpen ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setKeyboardOpen(isOpen);
        }

        if (Utils.hasLollipop()) {
            BaseActivity baseActivity = (BaseActivity) activity;
            int colorPrimaryDark = BaseActivity.getPrimaryDarkColor(activity);
            Integer statusBarColor = baseActivity.getStatusBarColor();

            // The bar is recolored only if it is unset or already the theme's dark primary color,
            // so another color set elsewhere is kept; closing reverts only a change made here.
            if (isOpen && (statusBarColor == null || statusBarColor == colorPrimaryDark)) {
                baseActivity.setStatusBarColor(ActivityCompat.getColor(activity, R.color.colorPrimaryDark));
                statusBarChanged = true;
            } else if (!isOpen && statusBarChanged) {
                baseActivity.applyPrimaryStatusBarColor(activity);
                statusBarChanged = false;
            }
        }
    }

    protected void initLoader() {
        LoaderManager lm = getLoaderManager();
        if (lm == null) return;
        lm.initLoader(getLoaderId(), null, this);
    }

    /**
     * Returns false without loading when there is no WebView or loader manager, or when offline
     * after showing the error; otherwise it shows the spinner and initialises the loader, whose
     * URL arrives in onLoadFinished.
     */
    private boolean startLoad() {
        if (webView == null || getLoaderManager() == null) {
            return false;
        }

        Context context = getContext();
        if (!Utils.isOnline(context)) {
            showError(new NoInternetException(context));
            return false;
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        initLoader();
        return true;
    }

    @Override
    public final Loader<Pair<Cursor, String>> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        return new WebTabLoader(context, tabId);
    }

    @Override
    public final void onLoadFinished(Loader<Pair<Cursor, String>> loader, Pair<Cursor, String> pair) {
        String url = null;
        // A null pair or a result from another loader id is ignored; the URL is the pair's second
        // element.
        if (pair != null &&
                loader.getId() == getLoaderId()) {
            url = pair.second;
        } else {
            return;
        }

        loadUrl(url);
    }

    protected final void loadUrl(String url) {
        // Skips null URLs and URLs already shown, so a loader that delivers the same URL again
        // after a content change doesn't reload the page.
        if (Utils.isDead(this) || url == null || url.equals(mMainUrl) || url.equals(mCurrentUrl)) {
            return;
        }
        // The raw URL is stored before resolution and even if the load then fails; showError
        // clears it again.
        mMainUrl = url;

        if (Utils.isDead(this) || webView == null) return;

        if (Utils.isEmpty(url)) {
            showError(new Throwable("web_tab url is empty"));
            return;
        }

        try {
            if (webViewClient != null) {
                // The WebView loads the resolved URL, or the raw one if resolution yields nothing.
                String resolvedUrl = WebTabFragment.WebTabWebViewClient.resolveUrl(getContext(), url);
                if (!Utils.isEmpty(resolvedUrl)) {
                    url = resolvedUrl;
                }
            }
            webView.loadUrl(url);
            mClearHistory = true;
        } catch (Throwable e) {
            showError(e);
        }
    }

    /**
     * Shows a gray about:blank page and clears both URLs so the next load isn't skipped. It
     * destroys the loader so that refresh or onStart creates a new one, and shows a snackbar whose
     * retry calls refresh.
     */
    private void showError(Throwable e) {
        Context context = getContext();
        Log.e(logTag, "", e);
        AnalyticsUtils.logException(e, context);
        if (Utils.isDead(this)) return;
        if (webView != null) {
            int color = CompatibilityHelper.getColor(context, R.color.gray_background);
            webView.setBackgroundColor(color);
            mCurrentUrl = mMainUrl = null;
            mClearHistory = true;
            webView.loadUrl("about:blank");
            webView.setBackgroundColor(color);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is offered only while there is a WebView to reload.
            swipeRefreshLayout.setEnabled(webView != null);
        }
        LoaderManager lm = getLoaderManager();
        lm.destroyLoader(getLoaderId());
        if (!Utils.isOnline(context)) {
            // While offline, the receiver is kept registered so connectivity changes are observed.
            registerConnectivityReceiver();
        }
        ErrorHandler.showErrorSnackbar(context, e, swipeRefreshLayout,
                new WebTabFragment$2(this), webView != null);
    }

    /**
     * Static entry point that WebTabWebViewClient uses to reach the private showError.
     */
    static void handleError(WebTabFragment fragment, Throwable e) {
        fragment.showError(e);
    }

    private void registerConnectivityReceiver() {
        // At most one receiver is registered; a failed registration leaves the field null so a
        // later call can try again.
        if (connectivityReceiver != null) return;
        Context context = getContext();
        try {
            connectivityReceiver = new ConnectivityReceiver();
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            Log.e(logTag, "", e);
            AnalyticsUtils.logException(e, context);
            connectivityReceiver = null;
        }
    }

    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) return;
        Context context = getContext();
        try {
            context.unregisterReceiver(connectivityReceiver);
        } catch (Throwable ec) {
            AnalyticsUtils.logException(ec, context);
            Log.e(logTag, "", ec);
        } finally {
            // The field is cleared in finally, so a failed unregister is never retried.
            connectivityReceiver = null;
        }
    }

    @Override
    public final void onLoaderReset(Loader<Pair<Cursor, String>> loader) {
    }

    /**
     * With an existing loader, onContentChanged asks it to load again and deliver its URL; without
     * one, startLoad creates it. Does nothing once the WebView is released.
     */
    final void refresh() {
        if (webView == null) {
            return;
        }

        ErrorHandler.hideSnackbars();

        Loader<Pair<Cursor, String>> loader = getLoaderManager().getLoader(getLoaderId());
        if (loader != null) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            loader.onContentChanged();
        } else {
            startLoad();
        }
    }

    private void releaseWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Fixed loader id; subclasses can override it to use their own loader.
     */
    protected int getLoaderId() {
        return 1413397399;
    }

    @Override
    public void onPageSelected() {
        // This fragment is the activity's back-press listener only while its page is selected.
        mOnPageSelected = true;

        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).setOnBackPressedListener(this);
        }
    }

    @Override
    public final void onPageDeselected() {
        mOnPageSelected = false;

        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).removeOnBackPressedListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Photo chooser result: each CropNRotateModel becomes a PhotoSelectResult, so two
            // chosen photos reply func({"photos":[{...},{...}]}), while no models, or a first
            // model without a remote URI, reply {"photos":[]}.
            case 3594:
                if (!Utils.isEmpty(mJsCallbackFunc) && !Utils.isDead(this)) {
                    CropNRotateModel[] cropNRotateModels = null;
                    if (data != null && data.getExtras() != null) {
                        cropNRotateModels = Utils.getTypedArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    }

                    WebTabFragment.PhotoSelectResult[] list;
                    // null == Cancel action
                    if (Utils.isEmptyArray(cropNRotateModels)
                            || cropNRotateModels[0].uriPair.remote == null) {
                        list = new WebTabFragment.PhotoSelectResult[0];
                    } else {
                        list = new WebTabFragment.PhotoSelectResult[cropNRotateModels.length];
                        for (int i = 0; i < list.length; i++) {
                            list[i] = new WebTabFragment.PhotoSelectResult(cropNRotateModels[i]);
                        }
                    }

                    try {
                        String js = String.format(Locale.US, mJsCallbackFunc + "({\"photos\":%s})",
                                new Gson().toJson(list));
                        runJavascript(js);
                    } catch (Throwable e) {
                        AnalyticsUtils.logException(e, getContext());
                        e.printStackTrace();
                    }
                }
                break;
            case 12649:
                // Share result: RESULT_OK replies {"result":1}, and any other code replies
                // {"result":0}.
                sendBooleanResult(resultCode == Activity.RESULT_OK);
                break;
            default:
                // Other codes go to the Facebook CallbackManager once a login has created it.
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    final boolean isWebReady() {
        // Scripts run only when the fragment is resumed, the WebView and client exist, and the
        // client has seen onPageFinished.
        return isResumed() && webView != null && webViewClient != null && webViewClient.pageLoaded;
    }

    /**
     * A null js means flush the pending script. When the page is ready, the given script, or the
     * pending one if js is null, runs and the queue is cleared, so a new script run while one is
     * pending drops the pending one. When the page isn't ready, a non-null script replaces the
     * pending one; for example, two results that arrive before onPageFinished leave only the
     * second to run.
     */
    private void runJavascript(String js) {
        if (js == null && pendingJs == null) return;

        if (isWebReady()) {
            try {
                Utils.runJavascript(webView, js == null ? pendingJs : js);
                pendingJs = null;
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, getContext());
                e.printStackTrace();
            }
        } else if (js != null) {
            pendingJs = js;
        }
    }

    static void runPendingJavascript(WebTabFragment fragment) {
        fragment.runJavascript(null);
    }

    private void logInWithPermissions(String[] permissions) {
        // An empty permission array becomes a null list for the login request.
        List<String> list = Utils.isEmptyArray(permissions) ? null : Arrays.asList(permissions);
        // The CallbackManager and its login callback are created once and reused for later logins;
        // onActivityResult forwards results to it.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new WebTabFragment$4(this));
        }
        LoginManager.getInstance().logInWithReadPermissions(this, list);
    }

    static void startLogIn(WebTabFragment fragment, String[] permissions) {
        fragment.logInWithPermissions(permissions);
    }

    public final void sendBooleanResult(boolean success) {
        // Without a callback name, a live fragment or a WebView, the result is dropped.
        if (!Utils.isDead(this) && !Utils.isEmpty(mJsCallbackFunc) && webView != null) {
            try {
                runJavascript(mJsCallbackFunc + "({\"result\":" + (success ? "1" : "0") + "})");
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, getContext());
                e.printStackTrace();
            }
        }
    }

    static void sendPermissionsResult(WebTabFragment fragment, AccessToken accessToken) {
        if (!Utils.isEmpty(fragment.mJsCallbackFunc) && !Utils.isDead(fragment)
                && fragment.webView != null) {
            // A null token from cancel or error falls back to the current token; PermissionsResult
            // turns a missing or expired token into an empty result.
            AccessToken token = accessToken == null ? AccessToken.getCurrentAccessToken() : accessToken;
            WebTabFragment.PermissionsResult permissions = new WebTabFragment.PermissionsResult(token);
            String js = fragment.mJsCallbackFunc +
                    "(" + Helper.getGson().toJson(permissions) + ")";
            fragment.runJavascript(js);
        }
    }

    static void choosePhotos(WebTabFragment fragment, String jsCallbackFunc, int numPhotos, float[][] aspects,
            boolean selectFaces, boolean useCrop) {
        // numPhotos <= 0 becomes 1 and empty aspects become the stub default; the callback name is
        // stored only after the chooser is started with request code 3594.
        if (!Utils.isDead(fragment)) {
            fragment.startActivityForResult(WebPhotoChooserActivity.createIntent(fragment.getContext(),
                    numPhotos <= 0 ? 1 : numPhotos, Utils.isEmptyArray(aspects) ? StubModel.DEFAULT_ASP : aspects,
                    selectFaces, useCrop), 3594);
            fragment.mJsCallbackFunc = jsCallbackFunc;
        }
    }

    static void requestFacebookPermissions(WebTabFragment fragment, String jsCallbackFunc, String[] permissions) {
        if (!Utils.isDead(fragment)) {
            fragment.mJsCallbackFunc = jsCallbackFunc;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A live, non-empty current token is refreshed first so its granted permissions can be
            // checked; otherwise login starts directly.
            if (accessToken != null && !accessToken.isExpired() && !Utils.isEmpty(accessToken.getToken())) {
                AccessToken.refreshCurrentAccessTokenAsync(new WebTabFragment$3(fragment, permissions));
                return;
            }
            fragment.logInWithPermissions(permissions);
        }
    }

    /**
     * Asks the page to handle back by evaluating its onBackPressed() script and falls back to
     * native handling if the page answers anything other than "true" or doesn't answer within
     * delayMs. lastBackPressTime is nonzero while a press is waiting; whichever of the script
     * callback or the timer thread resets it first with getAndSet(0) decides the press, so the
     * fallback runs at most once per press.
     */
    static class WebOnBackPressedListener implements ValueCallback, BaseActivity.OnBackPressedListener, Runnable {
        final WebTabFragment fragment;

        /**
         * Atomic because the UI thread and the timer thread both read and reset it.
         */
        private AtomicLong lastBackPressTime;

        private long delayMs;

        WebOnBackPressedListener(WebTabFragment webTabFragment) {
            super();
            fragment = webTabFragment;
            delayMs = 200;
            lastBackPressTime = new AtomicLong(0);
        }

        @Override
        public void onReceiveValue(Object ret) {
            String value = (String) ret;
            // Acts only if the timer hasn't already claimed this press; a page reply of "true"
            // means the page handled back itself.
            if (lastBackPressTime.getAndSet(0) > 0
                    && !"true".equalsIgnoreCase(value)) {
                this.handleBack();
            }
        }

        @Override
        @SuppressLint(value = {"NewApi"})
        public final boolean handleBackPressed(boolean isUp) {
            if (Utils.isDead(fragment) || fragment.webView == null) {
                return false;
            }

            // Without a loader, for example after showError destroyed it, back is left to the
            // activity.
            Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
            if (loader == null) {
                return false;
            }

            // Further presses are swallowed while the page's answer is still pending.
            if (lastBackPressTime.get() > 0) return true;

            if (Utils.hasKitKat() && fragment.isWebReady()) {
                try {
                    lastBackPressTime.set(SystemClock.elapsedRealtime());
                    fragment.webView.evaluateJavascript("onBackPressed()", this);

                    // The new thread runs run(), which is the delayMs timeout.
                    new Thread(this).start();

                    return true;
                } catch (Throwable e) {
                    AnalyticsUtils.logException(e, fragment.getContext());
                    e.printStackTrace();
                }
            }

            // Used when the page can't be asked: go back in WebView history unless there is none
            // or the current page is the blank error page.
            if (fragment.webView.canGoBack() && !"about:blank".equalsIgnoreCase(fragment.webView.getUrl())) {
                fragment.webView.goBack();
                return true;
            }

            return false;
        }

        // Waits for the page to answer onBackPressed() before falling back to native handling
        @Override
        public void run() {
            try {
                long startTime = SystemClock.elapsedRealtime();
                // Sleeps until delayMs has passed since startTime, looping if sleep returns early.
                do {
                    long waitTime = delayMs + startTime - SystemClock.elapsedRealtime();
                    Thread.sleep(waitTime);
                } while (SystemClock.elapsedRealtime() - startTime < delayMs);
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, fragment.getContext());
            }

            // If the page hasn't answered yet, the timer claims the press and posts handleBack to
            // the main thread.
            if (lastBackPressTime.getAndSet(0) > 0) {
                new Handler(Looper.getMainLooper()).post(new WebTabFragment$WebOnBackPressedListener$1(this));
            }
        }

        final void handleBack() {
            if (Utils.isDead(fragment) || fragment.webView == null) {
                return;
            }

            Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
            if (loader == null) {
                return;
            }

            if (fragment.webView.canGoBack() && !"about:blank".equalsIgnoreCase(fragment.webView.getUrl())) {
                fragment.webView.goBack();
            } else {
                FragmentActivity activity = fragment.getActivity();
                if (!(activity instanceof ToolbarActivity)) return;
                ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
                // Acts only while this fragment is the activity's current back listener.
                if (fragment != toolbarActivity.getOnBackPressedListener()) return;
                // Removes this listener for the duration of onBackPressed so the press isn't
                // routed back here, then puts it back.
                toolbarActivity.setOnBackPressedListener(null);
                toolbarActivity.onBackPressed();
                toolbarActivity.setOnBackPressedListener(fragment);
            }
        }
    }

    /**
     * Sends callback URLs to the action processors and loads ordinary links itself through
     * resolveUrl or resolveUri; pageLoaded tells isWebReady when queued scripts may run.
     */
    public static class WebTabWebViewClient extends ErrorWrapperWebViewClient {
        protected final WebActionUriParser.ActionProcessor actionProcessor;

        protected final WebActionUriParser.ActionProcessor fragmentActionProcessor;

        protected final WebActionUriParser.ActionProcessor multiActionProcessor;
        final WebTabFragment fragment;

        boolean pageLoaded;

        protected WebTabWebViewClient(WebTabFragment webTabFragment) {
            super();
            fragment = webTabFragment;
            actionProcessor = new WebTabFragment$WebTabWebViewClient$1(this);
            // tabId and tabKey are read here, so the client must be built after onViewCreated sets
            // them, as it is.
            fragmentActionProcessor = new WebTabFragment$WebTabWebViewClient$2(this, fragment, String.valueOf(fragment.tabId), fragment.tabKey);
            // Combines the native-action processor and the purchase processor into the one
            // processor that getActionProcessor returns.
            multiActionProcessor = new WebActionUriParser.MultiActionProcessor(
                    actionProcessor, fragmentActionProcessor);
        }

        protected WebActionUriParser.ActionProcessor getActionProcessor() {
            return multiActionProcessor;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (WebActionUriParser.isCallbackUrl(url)) {
                WebActionUriParser.dispatchUrl(url, getActionProcessor());
                // Callback URLs are consumed and never loaded as pages.
                return true;
            } else if (Utils.isDead(fragment)) {
                return false;
            }
            // Ordinary links record the raw URL and mark the page as not loaded so queued scripts
            // wait; if resolution yields nothing, returning false lets the WebView load the link
            // itself.
            fragment.mCurrentUrl = url;
            pageLoaded = false;

            url = resolveUrl(fragment.getContext(), url);
            if (Utils.isEmpty(url)) return false;

            view.loadUrl(url);

            return true;
        }

        @Override
        @TargetApi(value = 21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same flow as the String variant, working on the request's Uri.
            if (request == null) return false;

            Uri uri = request.getUrl();
            if (Utils.isEmptyUri(uri)) {
                return false;
            }

            if (WebActionUriParser.isCallbackUri(uri)) {
                WebActionUriParser.dispatch(uri, getActionProcessor());
                return true;
            } else if (Utils.isDead(fragment)) {
                return false;
            }
            fragment.mCurrentUrl = uri.toString();
            pageLoaded = false;

            uri = resolveUri(fragment.getContext(), uri);
            if (Utils.isEmptyUri(uri)) return false;

            view.loadUrl(uri.toString());

            return true;
        }

        /**
         * Returns null when parsing or resolution throws or yields an empty Uri; callers then keep
         * the raw URL or let the WebView handle it.
         */
        protected static String resolveUrl(Context context, String url) {
            Uri uri = null;
            try {
                uri = resolveUri(context, Uri.parse(url));
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, context);
            }
            if (Utils.isEmptyUri(uri)) return null;
            return uri.toString();
        }

        private static Uri resolveUri(Context context, Uri uri) {
            if (Utils.isEmptyUri(uri)) return null;
            // Resolution is delegated to AnalyticsDeviceInfo, which builds the Uri that is
            // actually loaded.
            return AnalyticsDeviceInfo.getInstance(context).buildUri(context, uri);
        }

        @Override
        public final void onWebError(String url, Integer errorCode, String errMsg) {
            // The message carries the failing URL, so "timeout" for url u becomes "timeout, url:
            // u".
            String err = errMsg + ", url: " + url;
            HttpException exception = new HttpException(errorCode, err);
            AnalyticsUtils.logException(exception, fragment.getContext());
            WebTabFragment.handleError(fragment, exception);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Utils.isDead(fragment)) return;
            // The page is marked ready before the queued script is flushed, because runJavascript
            // checks isWebReady.
            pageLoaded = true;

            WebTabFragment.runPendingJavascript(fragment);

            // History is cleared once after a loadUrl, so the new page has nothing behind it.
            if (fragment.mClearHistory && fragment.webView != null) {
                fragment.mClearHistory = false;
                fragment.webView.clearHistory();
            }

            if (fragment.swipeRefreshLayout != null) {
                // The blank error page leaves the swipe state to showError; a real page stops the
                // spinner and disables swipe while the loader exists.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
                    if (loader != null) {
                        fragment.swipeRefreshLayout.setRefreshing(false);
                        fragment.swipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * JSON object sent to the page: result holds the token string, or is empty when there is no
     * valid token, in which case granted and declined stay null; otherwise they are comma-joined
     * permission names such as "a,b", or empty.
     */
    public static class PermissionsResult {

        @SerializedName("result")
        public String result;

        @SerializedName("granted")
        public String granted;

        @SerializedName("declined")
        public String declined;

        public PermissionsResult() {
        }

        public PermissionsResult(AccessToken accessToken) {
            if (accessToken == null || accessToken.isExpired() || Utils.isEmpty(accessToken.getToken())) {
                result = "";
                return;
            }

            result = accessToken.getToken();

            Set<String> grantedSet = accessToken.getPermissions();
            Set<String> declinedSet = accessToken.getDeclinedPermissions();

            granted = Utils.isEmptyCollection(grantedSet) ? "" : TextUtils.join(",", grantedSet);
            declined = Utils.isEmptyCollection(declinedSet) ? "" : TextUtils.join(",", declinedSet);
        }
    }

    /**
     * One entry of the photos array: the remote image URL, the crop rectangle clamped and then
     * flattened to floats (null when there is no crop), plus rotation and flip taken from the crop
     * model.
     */
    static class PhotoSelectResult {
        @SerializedName("image_url")
        public final String imageUrl;

        @SerializedName("crop")
        public final float[] crop;

        @SerializedName("rotation")
        public final int rotation;

        @SerializedName("flip")
        public final int flip;

        public PhotoSelectResult(CropNRotateModel cropNRotateModel) {
            imageUrl = cropNRotateModel.uriPair.remote == null ? null : cropNRotateModel.uriPair.remote.uri.toString();

            if (cropNRotateModel.cropNRotate.cropRect == null) {
                crop = null;
            } else {
                Utils.clampRect(cropNRotateModel.cropNRotate.cropRect);
                crop = Utils.toFloatArray(cropNRotateModel.cropNRotate.cropRect);
            }

            rotation = cropNRotateModel.cropNRotate.rotateDegrees;
            flip = cropNRotateModel.cropNRotate.flip;
        }
    }
}
