package com.norvenia.photolab.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.norvenia.aiportraits.R;
import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * App-wide helpers of the photolab part. The members shared with the stickers part live in
 * {@link UtilsCommon}.
 */
public final class Utils extends UtilsCommon {

    private static final String TAG = getShortTag(Utils.class);

    /**
     * Java system property naming a server base on this machine, e.g. {@code http://127.0.0.1:8080}.
     * Unset (the default) leaves every server URL as the code wrote it. When set, a server URL
     * {@code https://host/path?query} becomes {@code {base}/host/path?query}, so one stand-in server
     * can tell the original hosts apart by the first path segment.
     */
    public static final String SERVER_PROPERTY = "aiportraits.server";

    /**
     * Authority of the observer-only content URIs (its provider, the sync adapter's StubProvider,
     * holds no data; they are only used for notifyChange/registerContentObserver).
     */
    private static final String CONTENT_AUTHORITY = "com.norvenia.aiportraits.photolab";

    /**
     * Suffix of the FileProvider authority, after the package name.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Smallest screen width, in dp, from which a device counts as a tablet and its activities are
     * not held in portrait.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * Screens of the social ("composition") part of the app are stubs in this build: they finish
     * right after creation.
     */
    private static final boolean COMPOSITION_SCREENS_SUPPORTED = false;

    private static final long CLICK_INTERVAL_MS = 400L;
    private static long lastClickTime;

    private static final String FCM_PREFS = "fcm_token";
    private static final String FCM_TOKEN_KEY = "token";
    private static final String FCM_TIMESTAMP_KEY = "timestamp";
    /**
     * A stored push token older than this is requested again by the sync adapter.
     */
    private static final long FCM_TOKEN_MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);

    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();

    private Utils() {
    }

    // region log tags

    public static String getTag(Class<?> c) {
        return getShortTag(c);
    }

    public static String getLogTag(Class<?> c) {
        return getShortTag(c);
    }

    public static String getClassTag(Class<?> c) {
        return getShortTag(c);
    }

    public static String tagOf(Class<?> c) {
        return getShortTag(c);
    }

    public static String tagFor(Class<?> c) {
        return getShortTag(c);
    }


    // endregion

    // region server URLs

    /**
     * The one place that sends the code's server URLs to the server named by {@link #SERVER_PROPERTY}.
     * A URL without a host, a URL of that server, or any URL while the property is unset, comes
     * back unchanged.
     */
    private static String toServerUrl(String url) {
        final String base = System.getProperty(SERVER_PROPERTY);
        if (url == null || base == null || base.trim().isEmpty()) {
            return url;
        }
        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Log.w(TAG, "not routed: " + url, e);
            return url;
        }
        final String host = uri.getHost();
        if (host == null) {
            return url;
        }
        String trimmedBase = base.trim();
        while (trimmedBase.endsWith("/")) {
            trimmedBase = trimmedBase.substring(0, trimmedBase.length() - 1);
        }
        if (url.startsWith(trimmedBase + "/")) {
            // Already a URL of that server (a client's routed base URL, a URL it served).
            return url;
        }
        final StringBuilder sb = new StringBuilder(trimmedBase).append('/').append(host);
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        return sb.toString();
    }

    public static String adjustUrlScheme(Context context, String url) {
        return toServerUrl(url);
    }

    public static String resolveUrl(Context context, String url) {
        return toServerUrl(url);
    }

    public static String prepareUrl(Context context, String url) {
        return toServerUrl(url);
    }

    public static String getApiUrl(Context context, String url) {
        return toServerUrl(url);
    }

    // endregion

    // region purchase state

    /**
     * True while the user has not bought pro. Reads the purchase state that BillingWrapper keeps;
     * this is the only place the predicates below take it from.
     */
    private static boolean isWithoutPro(Context context) {
        return !BillingWrapper.isProStored(context);
    }

    /**
     * True for a free user: ads, repeat items and the like are shown.
     */
    public static boolean ensureUnlocked(Context context) {
        return isWithoutPro(context);
    }

    /**
     * True while in-app pro content is still locked for this user.
     */
    public static boolean ensureUnlockedInApp(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isFreeVersion(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isFreeUser(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isAdsEnabled(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isProLocked(Context context) {
        return isWithoutPro(context);
    }

    public static boolean needsProPurchase(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isProBadgeEnabled(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isProMarkEnabled(Context context) {
        return isWithoutPro(context);
    }

    public static boolean shouldShowPro(Context context) {
        return isWithoutPro(context);
    }

    public static boolean isTeaserEnabled(Context context) {
        return isWithoutPro(context);
    }

    public static boolean useProDemoSize(Context context) {
        return isWithoutPro(context);
    }

    /**
     * Pricing columns, link items and in-app promos of the content DB are for users without pro.
     */
    public static boolean isExtendedContent(Context context) {
        return isWithoutPro(context);
    }

    /**
     * True when a pro user has the freebies unlocked (their ordering stops applying).
     */
    public static boolean isFreebieUnlocked(Context context) {
        return !isWithoutPro(context);
    }

    /**
     * The buy item needs a user without pro and in-app purchases enabled for the country by the
     * config.
     */
    public static boolean isBuyAvailable(Context context) {
        return isWithoutPro(context) && Settings.isGoProInAppEnable(context);
    }

    // endregion

    // region device configuration

    /**
     * Phones (smallest width under 600 dp) hold portrait and get the portrait subclass of each
     * activity; tablets get the base class, which follows the device orientation.
     */
    private static boolean isPhoneConfiguration(Configuration configuration) {
        if (configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            return configuration.smallestScreenWidthDp < TABLET_MIN_WIDTH_DP;
        }
        final int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size != Configuration.SCREENLAYOUT_SIZE_UNDEFINED && size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isPhoneDevice(Context context) {
        return isPhoneConfiguration(context.getResources().getConfiguration());
    }

    public static boolean shouldHoldPortraitOrientation(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPhone(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPortrait(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPortraitApp(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPortraitMode(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPortraitOnly(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isPortraitUi(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean usePortraitLayout(Context context) {
        return isPhoneDevice(context);
    }

    public static boolean isTablet(Context context) {
        return !isPhoneDevice(context);
    }

    public static boolean isTablet() {
        return !isPhoneConfiguration(android.content.res.Resources.getSystem().getConfiguration());
    }

    /**
     * Compact layouts are those of phones.
     */
    public static boolean isCompactLayout() {
        return isPhoneConfiguration(android.content.res.Resources.getSystem().getConfiguration());
    }

    /**
     * A device whose app heap holds the video editing and the new constructor UI (256 MB).
     */
    public static boolean isLargeDevice() {
        return Runtime.getRuntime().maxMemory() >= 256L * 1024 * 1024;
    }

    /**
     * A portrait phone, where the grid is narrow enough for the scrolling ad row.
     */
    public static boolean isPortGridNarrow(Context context) {
        return isPhoneDevice(context) && !isLandscape(context);
    }

    /**
     * A screen under 360 dp wide in its current orientation.
     */
    public static boolean isNarrowScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /**
     * A screen whose smallest width is under 360 dp.
     */
    public static boolean isSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static Point getDisplaySize(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        final Display display = wm != null ? wm.getDefaultDisplay() : null;
        if (display != null) {
            display.getSize(size);
        } else {
            size.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        return size;
    }

    /**
     * Base of the largest side, in pixels, of the photos sent for processing (the processing code
     * doubles it): the screen's shorter side, 0 while the screen size is unknown.
     */
    public static int getBaseContentSize(Context context) {
        final Point size = getScreenSize(context);
        return Math.max(0, Math.min(size.x, size.y));
    }

    /**
     * Used when the screen size is unknown.
     */
    public static int getDefaultContentSize(Context context) {
        return isLowMemoryDevice(context) ? 1024 : 2048;
    }

    /**
     * Threads preloading stickers: one on low-memory devices, else up to the CPU count (at most 4).
     */
    public static int getPreloadCount(Context context) {
        if (isLowMemoryDevice(context)) {
            return 1;
        }
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Ad cells kept by the feed at one time.
     */
    public static int getMaxAdCells(Context context) {
        return isLowMemoryDevice(context) ? 1 : 3;
    }

    public static boolean hasCamera(Activity activity) {
        if (EasterEggDialogFragment.withoutCameraController.readStoredValue(activity)) {
            return false;
        }
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    // endregion

    // region API levels

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return isLollipopPlus();
    }

    public static boolean isApi21OrHigher() {
        return isLollipopPlus();
    }

    public static boolean hasMarshmallow() {
        return isMarshmallowPlus();
    }

    public static boolean hasNougat() {
        return isNougatPlus();
    }

    public static boolean hasOreo() {
        return isOreoPlus();
    }

    public static boolean isAtLeastOreo() {
        return isOreoPlus();
    }

    public static boolean isOreoOrNewer() {
        return isOreoPlus();
    }

    public static boolean canTakePersistablePermission() {
        return hasKitKat();
    }

    public static boolean canCheckNotificationsEnabled() {
        return hasKitKat();
    }

    public static boolean hasActiveNotificationsApi() {
        return isMarshmallowPlus();
    }

    /**
     * MediaStore thumbnails by id exist until Android 10.
     */
    public static boolean hasMediaStoreThumbnails() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * From Android 7 file: URIs may not leave the app.
     */
    public static boolean useContentUris() {
        return isNougatPlus();
    }

    /**
     * From Android 7 a paused activity can stay visible (multi-window), so its player is kept.
     */
    public static boolean keepPlayerOnPause() {
        return isNougatPlus();
    }

    public static boolean isTls12EnabledByDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean supportsMultiSelection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean supportsTransitions() {
        return isLollipopPlus();
    }

    public static boolean isTransitionSupported() {
        return isLollipopPlus();
    }

    public static boolean supportsViewForeground() {
        return isMarshmallowPlus();
    }

    /**
     * Stickers and text are rendered onto video with MediaCodec surfaces, available from Android 4.3.
     */
    private static boolean isVideoRenderingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean canEditVideo() {
        return isVideoRenderingSupported();
    }

    public static boolean supportsVideoText() {
        return isVideoRenderingSupported();
    }

    public static boolean isVideoProcessingSupported() {
        return isVideoRenderingSupported();
    }

    /**
     * Instagram takes shared media through its own share intent from Android 4.4.
     */
    public static boolean canShareToInstagram() {
        return hasKitKat();
    }

    /**
     * Animations run unless the animator duration scale is 0 (developer options / battery saver).
     */
    private static boolean areAnimatorsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    public static boolean canAnimate() {
        return areAnimatorsEnabled();
    }

    public static boolean canAnimateRotation() {
        return areAnimatorsEnabled();
    }

    public static boolean isAnimationEnabled() {
        return areAnimatorsEnabled();
    }

    public static boolean isProgressAllowed(Context context) {
        return !isContextDead(context) && areAnimatorsEnabled();
    }

    public static boolean isKeyboardEnabled(Context context) {
        return KbdPhotoChooserActivity.isSupported();
    }

    public static boolean isKeyboardAvailable(Context context) {
        return KbdPhotoChooserActivity.isSupported();
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return AnalyticsWrapper.get(context).isSessionStarted();
    }

    public static boolean isTestBuild() {
        return com.norvenia.aiportraits.BuildConfig.DEBUG;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // endregion

    // region unsupported screens

    public static boolean isSupported() {
        if (!COMPOSITION_SCREENS_SUPPORTED) {
            Log.w(TAG, "composition screens are not supported in this build");
        }
        return COMPOSITION_SCREENS_SUPPORTED;
    }

    public static boolean isUnsupported() {
        return !isSupported();
    }

    public static void onUnsupportedActivity() {
        Log.w(TAG, "unsupported activity closes");
    }

    public static void unsupportedAction() {
        Log.w(TAG, "unsupported action, the screen closes");
    }

    /**
     * The stub activities close at once; the status bar needs no change for them.
     */
    public static void collapseStatusBar() {
        Log.w(TAG, "unsupported activity closes");
    }

    /**
     * Composition (social) features are served by stub screens here; this logs each use.
     */
    public static void checkFeatureFlag() {
        if (!COMPOSITION_SCREENS_SUPPORTED) {
            Log.i(TAG, "composition feature used while its screens are not supported");
        }
    }

    /**
     * Network access must not happen on the main thread.
     */
    public static void checkAccess() {
        if (isMainThread()) {
            Log.w(TAG, "network access from the main thread");
        }
    }

    /**
     * Called once when the home screen is created: resets the click debounce of the last session.
     */
    public static void initialize() {
        lastClickTime = 0L;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("assertion failed");
        }
    }

    // endregion

    // region lifecycle

    public static boolean isDead(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isDead(Fragment fragment) {
        return isFragmentDead(fragment);
    }


    public static boolean isActivityClosed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityFinished(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityGone(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityUnavailable(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isFinishingOrDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isFinishedOrDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isFinishedOrDestroyed(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isDestroyed(Context context) {
        return isContextDead(context);
    }

    public static boolean isFinishing(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isFragmentGone(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isFragmentUnavailable(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isUnavailable(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isContextDestroyed(Context context) {
        return isContextDead(context);
    }

    public static boolean isContextInvalid(Context context) {
        return isContextDead(context);
    }

    public static boolean isAlive(Context context) {
        return !isContextDead(context);
    }

    /**
     * Recycler items stop reporting loaded images once their screen is gone.
     */
    public static boolean skipLoadTracking(Context context) {
        return isContextDead(context);
    }

    // endregion

    // region clicks and touches

    /**
     * A click on a dead view, or within {@link #CLICK_INTERVAL_MS} of the previous accepted click,
     * is ignored. The interval is shared by all views, so two quick taps on different items open
     * one screen.
     */
    public static boolean shouldIgnoreClick(View view) {
        if (isViewDead(view)) {
            return true;
        }
        final long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL_MS && now >= lastClickTime) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isClickBlocked(View view) {
        return shouldIgnoreClick(view);
    }

    public static boolean isClickIgnored(View view) {
        return shouldIgnoreClick(view);
    }

    public static boolean isClickLocked(View view) {
        return shouldIgnoreClick(view);
    }

    public static boolean isDoubleClick(View view) {
        return shouldIgnoreClick(view);
    }

    public static boolean isFastClick(View view) {
        return shouldIgnoreClick(view);
    }

    /**
     * Touches are not debounced, a stream of them makes up one gesture; only a dead view ignores
     * them.
     */
    public static boolean shouldIgnoreTouch(View view) {
        return isViewDead(view);
    }

    public static boolean isTouchBlocked(View view) {
        return isViewDead(view);
    }

    public static boolean isLocked(View view) {
        return isViewDead(view);
    }

    public static MotionEvent obtainCancelEvent(MotionEvent event) {
        final MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        return cancel;
    }

    // endregion

    // region empty checks and comparisons

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Uri uri) {
        return isUriEmpty(uri);
    }

    public static boolean isEmpty(Bundle bundle) {
        return isBundleEmpty(bundle);
    }

    public static boolean isEmptyText(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyUri(Uri uri) {
        return isUriEmpty(uri);
    }

    /**
     * An extra that is not a Uri counts as empty.
     */
    public static boolean isEmptyUri(Parcelable uri) {
        return !(uri instanceof Uri) || isUriEmpty((Uri) uri);
    }

    public static boolean isValidUri(Uri uri) {
        return !isUriEmpty(uri);
    }

    public static boolean isEmptyArray(Object[] array) {
        return isArrayEmpty(array);
    }

    public static boolean isEmptyArray(int[] array) {
        return isIntArrayEmpty(array);
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return isCollectionEmpty(collection);
    }

    public static boolean isCollectionEmpty(Object[] array) {
        return isArrayEmpty(array);
    }

    public static boolean isEmptyList(List<?> list) {
        return isCollectionEmpty(list);
    }

    public static boolean isListEmpty(List<?> list) {
        return isCollectionEmpty(list);
    }

    public static boolean isValidIndex(List<?> list, int index) {
        return list != null && index >= 0 && index < list.size();
    }

    public static boolean isValidIndex(Object[] array, int index) {
        return array != null && index >= 0 && index < array.length;
    }

    public static boolean isValidIndex(int[] array, int index) {
        return array != null && index >= 0 && index < array.length;
    }

    public static boolean areEqual(Object one, Object two) {
        return isObjectEqual(one, two);
    }

    public static boolean equals(Object one, Object two) {
        return isObjectEqual(one, two);
    }

    public static boolean isEqual(Object one, Object two) {
        return isObjectEqual(one, two);
    }

    public static boolean isEquals(String one, String two) {
        return isStringEqual(one, two);
    }

    public static boolean stringEquals(String one, String two) {
        return isStringEqual(one, two);
    }

    public static boolean stringsEqual(String one, String two) {
        return isStringEqual(one, two);
    }

    public static boolean isSameUri(Uri one, Uri two) {
        return isObjectEqual(one, two);
    }

    public static boolean isSameValue(Integer one, Integer two) {
        return isObjectEqual(one, two);
    }

    public static boolean isSameValue(int one, int two) {
        return one == two;
    }

    public static boolean equalBundles(Bundle one, Bundle two) {
        return isBundleEqual(one, two);
    }

    public static boolean contains(String s, char c) {
        return s != null && containsChar(s, c);
    }

    public static boolean containsString(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String s : array) {
            if (isStringEqual(s, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsZero(int[] array) {
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for 1..max.
     */
    public static boolean isInRange(int value, int max) {
        return value > 0 && value <= max;
    }

    /**
     * True for 1..max.
     */
    public static boolean isPositiveWithin(int value, int max) {
        return value > 0 && value <= max;
    }

    /**
     * A zoom factor must be a finite number above 0.
     */
    public static boolean isValidZoom(float scale) {
        return !Float.isNaN(scale) && !Float.isInfinite(scale) && scale > 0f;
    }

    /**
     * An aspect that is not a finite positive number is taken as square (1).
     */
    public static float validateScale(float scale) {
        return isValidZoom(scale) ? scale : 1f;
    }

    /**
     * Keeps the order of first appearance.
     */
    public static int[] removeDuplicates(int[] array) {
        if (array == null) {
            return null;
        }
        final LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (int v : array) {
            set.add(v);
        }
        final int[] result = new int[set.size()];
        int i = 0;
        for (Integer v : set) {
            result[i++] = v;
        }
        return result;
    }

    // endregion

    // region geometry

    /**
     * Clamps a fractional rectangle into 0..1 on both axes.
     */
    public static void clampRect(RectF rect) {
        if (rect == null) {
            return;
        }
        rect.left = Math.max(0f, Math.min(1f, rect.left));
        rect.top = Math.max(0f, Math.min(1f, rect.top));
        rect.right = Math.max(0f, Math.min(1f, rect.right));
        rect.bottom = Math.max(0f, Math.min(1f, rect.bottom));
    }

    /**
     * Orders the edges (left &lt;= right, top &lt;= bottom) and clamps them into 0..1.
     */
    public static void normalizeRect(RectF rect) {
        if (rect == null) {
            return;
        }
        rect.sort();
        clampRect(rect);
    }

    public static float dpToPx(float dp) {
        return dpToPxFloat(dp);
    }

    public static float[] toFloatArray(RectF rect) {
        return rectToFloatArray(rect);
    }

    /**
     * The centered crop of the given aspect (width / height) inside an image of the given size, as
     * fractions of the image. For example 2000x1000 with aspect 1 gives (0.25, 0, 0.75, 1).
     */
    public static RectF getCropRect(Size size, float aspect) {
        final float imageAspect = (float) size.width / size.height;
        if (aspect <= 0f || imageAspect == aspect) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        if (imageAspect > aspect) {
            final float w = aspect / imageAspect;
            return new RectF((1f - w) / 2f, 0f, (1f + w) / 2f, 1f);
        } else {
            final float h = imageAspect / aspect;
            return new RectF(0f, (1f - h) / 2f, 1f, (1f + h) / 2f);
        }
    }

    /**
     * Index of the value nearest to target; -1 for an empty array.
     */
    public static int findClosestIndex(float[] values, float target) {
        int index = -1;
        float best = Float.MAX_VALUE;
        if (values == null) {
            return index;
        }
        for (int i = 0; i < values.length; i++) {
            final float d = Math.abs(values[i] - target);
            if (d < best) {
                best = d;
                index = i;
            }
        }
        return index;
    }

    public static int findClosestIndexByRatio(float[] ratios, int width, int height) {
        if (height <= 0) {
            return -1;
        }
        return findClosestIndex(ratios, (float) width / height);
    }

    // endregion

    // region parsing and formatting

    public static Uri parseUri(String uri) {
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    public static Uri toUri(String uri) {
        return TextUtils.isEmpty(uri) ? Uri.EMPTY : Uri.parse(uri);
    }

    public static boolean isLocalUri(Uri uri) {
        // No uri, like an empty one, names nothing remote: the constructor's first step has no
        // remote result, and OpeProcessor.startPostprocessing then takes its original photos.
        final String scheme = uri == null ? null : uri.getScheme();
        return scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }

    public static boolean isRemoteUri(Uri uri) {
        return isHttpUri(uri);
    }

    /**
     * Only sources outside the app (gallery, other apps) can fall back to a remote copy.
     */
    public static boolean supportsRemoteFallback(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Scheme and authority only, e.g. "content://media"; nothing that names the user's file.
     */
    public static String describeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        final String authority = uri.getAuthority();
        return uri.getScheme() + "://" + (authority == null ? "" : authority);
    }

    public static String decodeUrl(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    public static Date parseServerDate(String date) {
        return date == null ? null : parseHttpDate(date);
    }

    /**
     * 999 and below as is; 1000 and up as thousands ("1.2K"), millions ("3.4M").
     */
    public static String formatCount(Context context, int count) {
        final Locale locale = context.getResources().getConfiguration().locale;
        if (count < 1000) {
            return NumberFormat.getIntegerInstance(locale).format(count);
        }
        final NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(1);
        if (count < 1000000) {
            return format.format(count / 1000f) + "K";
        }
        return format.format(count / 1000000f) + "M";
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    // endregion

    // region hashes and ids

    /**
     * Lower-case hex md5 of the UTF-8 text; null when the digest is not available.
     */
    public static String md5(String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] bytes = digest.digest(s.getBytes(Charset.forName("UTF-8")));
            final StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "md5", e);
            return null;
        }
    }

    /**
     * Like md5, but also null for null input.
     */
    public static String md5Safe(String s) {
        return s == null ? null : md5(s);
    }

    public static String getHash(String s) {
        return md5Safe(s);
    }

    public static String hashUri(Uri uri) {
        return uri == null ? null : md5Safe(uri.toString());
    }

    /**
     * The first 8 bytes of the md5 as a long; stable across runs, unlike String.hashCode widened.
     */
    public static long hashLong(String s) {
        final String md5 = md5(s);
        if (md5 == null) {
            return s.hashCode();
        }
        return new java.math.BigInteger(md5.substring(0, 16), 16).longValue();
    }

    /**
     * The android id, or the one typed into the debug dialog.
     */
    public static String getDeviceId(Context context) {
        final String custom = EasterEggDialogFragment.customAndroidIdPref.load(context);
        if (!TextUtils.isEmpty(custom)) {
            return custom;
        }
        final String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * md5 of the device id, or the aid typed into the debug dialog.
     */
    public static String getHashedDeviceId(Context context) {
        final String custom = EasterEggDialogFragment.customAidPref.load(context);
        if (!TextUtils.isEmpty(custom)) {
            return custom;
        }
        final String hash = md5(getDeviceId(context));
        return hash == null ? "" : hash;
    }

    /**
     * The app's own id of this install, created once and kept in the preferences.
     */
    public static synchronized String getPhotolabId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("photolab_id", Context.MODE_PRIVATE);
        String id = prefs.getString("plid", null);
        if (TextUtils.isEmpty(id)) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("plid", id).apply();
        }
        return id;
    }

    // endregion

    // region push token

    public interface FcmTokenCallback {
        /**
         * @return true when the token was consumed
         */
        boolean onTokenReceived(String token);
    }

    private static SharedPreferences getFcmPrefs(Context context) {
        return context.getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE);
    }

    public static String getLastFcmToken(Context context) {
        return getFcmPrefs(context).getString(FCM_TOKEN_KEY, null);
    }

    public static long getTokenTimestamp(Context context) {
        return getFcmPrefs(context).getLong(FCM_TIMESTAMP_KEY, 0L);
    }

    public static boolean isTokenExpired(long timestamp) {
        final long age = System.currentTimeMillis() - timestamp;
        return timestamp <= 0L || age < 0L || age > FCM_TOKEN_MAX_AGE_MS;
    }

    /**
     * The push service hands new tokens to MyFcmListenerService; this answers with the token it
     * stored last, if there is one.
     */
    public static void requestFcmToken(Context context, FcmTokenCallback callback) {
        final String token = getLastFcmToken(context);
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "no push token received yet");
            return;
        }
        callback.onTokenReceived(token);
    }

    /**
     * Stores the token with the time it arrived and reports it to analytics.
     */
    public static void updateFcmToken(Context context, String token, boolean isNew, AnalyticsEvent.FcmTokenFrom from) {
        if (!TextUtils.isEmpty(token)) {
            getFcmPrefs(context).edit()
                    .putString(FCM_TOKEN_KEY, token)
                    .putLong(FCM_TIMESTAMP_KEY, System.currentTimeMillis())
                    .apply();
        }
        AnalyticsEvent.trackTokenInfo(context, token, isNew, from);
    }

    public static void onFcmTokenReceived(Context context, String token, boolean isNew, AnalyticsEvent.FcmTokenFrom from) {
        updateFcmToken(context, token, isNew, from);
    }

    /**
     * Sends the token to the composition server for a signed-in user.
     */
    public static void registerFcmToken(final Context context, final String token) {
        if (TextUtils.isEmpty(token) || !UserToken.hasToken(context)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RestClient.getClient(appContext).updatePushToken(token).execute();
                } catch (Throwable e) {
                    Log.e(TAG, "registerFcmToken", e);
                }
            }
        });
    }

    // endregion

    // region network

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean hasConnection(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Uploads start only with a network connection.
     */
    public static boolean canStartUpload(Context context) {
        return isNetworkConnected(context);
    }

    // endregion

    // region storage and files

    public static boolean hasExternalStorage() {
        return isExternalStorageAvailable();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's cache directory (shared through the FileProvider as "cache").
     */
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static String getCacheDirPath(Context context) {
        return getCacheDir(context).getAbsolutePath();
    }

    public static File getCacheSubdirectory(Context context, String name) {
        final File dir = new File(getCacheDir(context), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        return dir;
    }

    public static File getTempDir(Context context) {
        return getCacheDir(context);
    }

    /**
     * The app's files on external storage, or internal files without it.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static void copyToFile(InputStream in, File file) throws IOException {
        copyStreamToFile(in, file);
    }

    public static void closeSilently(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static void closeResponse(Closeable response) {
        closeQuietly(response);
    }

    public static void closeCursor(Cursor cursor) {
        closeCursorQuietly(cursor);
    }

    public static Cursor emptyCursor(Context context) {
        return createEmptyCursor(context.getContentResolver(), android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Cursor emptyCursor(ContentResolver resolver, Uri notificationUri) {
        return createEmptyCursor(resolver, notificationUri);
    }

    public static Cursor emptyCursorFor(ContentResolver resolver, Uri notificationUri) {
        return createEmptyCursor(resolver, notificationUri);
    }

    // endregion

    // region content URIs and FileProvider

    public static Uri toContentUri(String path) {
        return Uri.parse("content://" + CONTENT_AUTHORITY + "/" + path);
    }

    public static Uri getContentUri(String path) {
        return toContentUri(path);
    }

    public static Uri buildContentUri(String path) {
        return toContentUri(path);
    }

    public static Uri getFileProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    public static Uri getFileUri(Context context, File file) {
        return getFileProviderUri(context, file);
    }

    /**
     * Read access to the uri for the intent's receiver and every app that can handle it.
     */
    public static void grantUriPermissions(Context context, Intent intent, Uri uri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null) {
                context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    // endregion

    // region intents, services and class loaders

    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "startActivity " + intent, e);
            return false;
        }
    }

    public static boolean startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return startActivitySafely(context, intent);
    }

    /**
     * Starts the service; a start refused by the platform (app in background) is logged and
     * reported as false.
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            return context.startService(intent) != null;
        } catch (Throwable e) {
            Log.e(TAG, "startService " + intent, e);
            return false;
        }
    }

    public static boolean startService(Context context, Intent intent) {
        return startServiceSafely(context, intent);
    }

    public static boolean startServiceSafe(Context context, Intent intent) {
        return startServiceSafely(context, intent);
    }

    public static boolean startServiceCompat(Context context, Intent intent) {
        return startServiceSafely(context, intent);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        final List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static Bundle prepareSavedState(Context context, Intent intent, Bundle savedState) {
        return applyClassLoaderToIntentAndBundle(context, intent, savedState);
    }

    public static Bundle fixClassLoader(Context context, Intent intent, Bundle savedState) {
        return applyClassLoaderToIntentAndBundle(context, intent, savedState);
    }

    public static Bundle getSavedState(Context context, Bundle arguments, Bundle savedState) {
        applyClassLoaderToBundles(context, savedState, arguments);
        return savedState;
    }

    public static Bundle getSavedInstanceState(Context context, Bundle arguments, Bundle savedState) {
        return getSavedState(context, arguments, savedState);
    }

    /**
     * Gives the processing arguments the app class loader and, when a target is given, copies them
     * into it.
     */
    public static Bundle applyCustomArgs(Context context, Bundle args, Bundle into) {
        if (args == null) {
            return null;
        }
        args.setClassLoader(context.getClassLoader());
        if (into != null) {
            into.putAll(args);
        }
        return args;
    }

    // endregion

    // region bundles and parcels

    /**
     * A Parcelable[] read back from a bundle is an Object-typed array; this copies it into an
     * array of the wanted type. Null when the key is missing.
     */
    public static <T extends Parcelable> T[] getTypedArray(Bundle bundle, String key, Class<T[]> arrayClass) {
        if (bundle == null) {
            return null;
        }
        final Parcelable[] array = bundle.getParcelableArray(key);
        if (array == null) {
            return null;
        }
        return Arrays.copyOf(array, array.length, arrayClass);
    }

    public static <T extends Parcelable> T[] getParcelableArray(Bundle bundle, String key, Class<T[]> arrayClass) {
        return getTypedArray(bundle, key, arrayClass);
    }

    public static <T extends Parcelable> T[] readTypedArray(Parcel in, ClassLoader loader, Class<T[]> arrayClass) {
        final Parcelable[] array = in.readParcelableArray(loader);
        if (array == null) {
            return null;
        }
        return Arrays.copyOf(array, array.length, arrayClass);
    }

    /**
     * Reads what writeParcelableList wrote: -1 for null, else the size and the items.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> ArrayList<T> readParcelableList(Parcel in, ClassLoader loader) {
        final int size = in.readInt();
        if (size < 0) {
            return null;
        }
        final ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add((T) in.readParcelable(loader));
        }
        return list;
    }

    public static void writeParcelableList(Parcel dest, List<? extends Parcelable> list, int flags) {
        if (list == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(list.size());
        for (Parcelable item : list) {
            dest.writeParcelable(item, flags);
        }
    }

    public static void putBooleanArray(Bundle bundle, String key, Boolean[] values) {
        if (values == null) {
            bundle.remove(key);
            return;
        }
        final boolean[] array = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            array[i] = values[i] != null && values[i];
        }
        bundle.putBooleanArray(key, array);
    }

    public static Boolean[] getBooleanArray(Bundle bundle, String key) {
        final boolean[] array = bundle == null ? null : bundle.getBooleanArray(key);
        if (array == null) {
            return null;
        }
        final Boolean[] values = new Boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = array[i];
        }
        return values;
    }

    // endregion

    // region views

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * @return true when the view had a parent and was removed from it
     */
    public static boolean removeFromParent(View view) {
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            return false;
        }
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }

    /**
     * Animates the coming layout change of the view's parent.
     */
    public static void prepareLayoutChange(View view) {
        if (view != null && view.getParent() instanceof ViewGroup && isKitKatPlus()) {
            TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
        }
    }

    public static void styleTabText(TextView textView) {
        textView.setAllCaps(true);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Spoken description of a list item: its 1-based position.
     */
    public static void setListItemDescription(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setContentDescription(String.valueOf(position + 1));
    }

    public static void evaluateJs(WebView webView, String script) {
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        if (hasKitKat()) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    public static void runJavascript(WebView webView, String script) {
        evaluateJs(webView, script);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static void copyLinkToClipboard(Context context, String link) {
        copyToClipboard(context, "link", link);
        showToast(context, R.string.link_copied, ToastType.MESSAGE);
    }

    public static void shareText(Activity activity, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        startActivitySafely(activity, Intent.createChooser(intent, null));
    }

    public static void showDialog(FragmentManager fm, DialogFragment fragment, String tag) {
        if (fm == null || fm.isStateSaved()) {
            return;
        }
        fragment.show(fm, tag);
    }

    public static void showDialogFragment(FragmentManager fm, DialogFragment fragment, String tag) {
        showDialog(fm, fragment, tag);
    }

    /**
     * ViewPager's FragmentPagerAdapter tags its pages "android:switcher:{pager id}:{item id}".
     */
    public static Fragment findPagerFragment(FragmentManager fm, ViewPager pager, long itemId) {
        if (fm == null || pager == null) {
            return null;
        }
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + itemId);
    }

    public static Fragment findSwitcherFragment(FragmentManager fm, ViewPager pager, long itemId) {
        return findPagerFragment(fm, pager, itemId);
    }

    // endregion

    // region template icons

    /**
     * Shows each detection icon the template has and hides the others. The sound icon is shown only
     * when withSound is set.
     *
     * @return true when any icon is visible
     */
    private static boolean bindIcons(View root, TemplateIcons icons, boolean withSound) {
        if (root == null) {
            return false;
        }
        boolean any = false;
        any |= setIconVisible(root, R.id.icon_face, icons != null && icons.hasFaceDetection());
        any |= setIconVisible(root, R.id.icon_figure, icons != null && icons.hasFigureDetection());
        any |= setIconVisible(root, R.id.icon_clothes, icons != null && icons.hasClothesDetection());
        any |= setIconVisible(root, R.id.icon_animal, icons != null && icons.hasAnyAnimalDetection());
        any |= setIconVisible(root, R.id.icon_sky, icons != null && icons.isSkyChanger());
        any |= setIconVisible(root, R.id.icon_sound, withSound && icons != null && icons.hasSound());
        return any;
    }

    private static boolean setIconVisible(View root, int id, boolean visible) {
        final View icon = root.findViewById(id);
        if (icon == null) {
            return false;
        }
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    public static void updateIcons(View root, TemplateIcons icons, boolean withSound) {
        bindIcons(root, icons, withSound);
    }

    public static void updateCompositionIcons(View root, TemplateIcons icons, boolean withSound) {
        bindIcons(root, icons, withSound);
    }

    public static boolean bindBadges(View container, TemplateIcons icons, boolean withSound) {
        return bindIcons(container, icons, withSound);
    }

    public static void bindTemplate(View itemView, TemplateIcons icons, boolean withSound) {
        bindIcons(itemView, icons, withSound);
    }

    // endregion

    // region shared element transitions

    /**
     * Transition name shared by a template's preview in the lists and in the photo chooser.
     */
    private static String templateTransitionName(long id) {
        return "template_" + id;
    }

    public static void setGeneratedTransitionName(View view, long id) {
        ViewCompat.setTransitionName(view, templateTransitionName(id));
    }

    public static void setTemplateTransitionName(View view, long id) {
        ViewCompat.setTransitionName(view, templateTransitionName(id));
    }

    public static void bindTemplateId(View view, long id) {
        ViewCompat.setTransitionName(view, templateTransitionName(id));
    }

    public static void clearTransitionName(View view) {
        ViewCompat.setTransitionName(view, null);
    }

    /**
     * The view paired with the image transition name; null without a view.
     */
    public static Pair<View, String> createSharedElementPair(View view) {
        if (view == null) {
            return null;
        }
        final String name = ViewCompat.getTransitionName(view);
        return Pair.create(view, name != null ? name : view.getContext().getString(R.string.transition_image_name));
    }

    /**
     * Scene transition options for the shared elements, which may be a View (paired with its
     * transition name), a Pair, an array of Pairs, or null. Elements without a view or name are
     * skipped; with none left the options are basic.
     */
    @SuppressWarnings("unchecked")
    public static ActivityOptionsCompat makeTransitionOptions(Activity activity, Object sharedElements) {
        final ArrayList<Pair<View, String>> pairs = new ArrayList<>();
        if (sharedElements instanceof View) {
            final Pair<View, String> pair = createSharedElementPair((View) sharedElements);
            if (pair != null) {
                pairs.add(pair);
            }
        } else if (sharedElements instanceof Pair) {
            pairs.add((Pair<View, String>) sharedElements);
        } else if (sharedElements instanceof Pair[]) {
            for (Pair<?, ?> pair : (Pair<?, ?>[]) sharedElements) {
                pairs.add((Pair<View, String>) pair);
            }
        }
        for (int i = pairs.size() - 1; i >= 0; i--) {
            final Pair<View, String> pair = pairs.get(i);
            if (pair == null || pair.first == null || pair.second == null) {
                pairs.remove(i);
            }
        }
        if (!supportsTransitions() || pairs.isEmpty()) {
            return ActivityOptionsCompat.makeBasic();
        }
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[0]));
    }

    public static ActivityOptionsCompat makeSceneTransitionOptions(Activity activity, View view) {
        return makeTransitionOptions(activity, view);
    }

    public static ActivityOptionsCompat makeViewTransitionOptions(Activity activity, View view) {
        return makeTransitionOptions(activity, view);
    }

    public static ActivityOptionsCompat getTransitionOptions(Activity activity, View view) {
        return makeTransitionOptions(activity, view);
    }

    public static ActivityOptionsCompat getSharedElementOptions(Activity activity, View view) {
        return makeTransitionOptions(activity, view);
    }

    // endregion

    // region messages

    public static ToastCompat makeToast(Context context, int resId, ToastType type) {
        return ToastUtils.makeToast(context, resId, type);
    }

    public static ToastCompat makeToast(Context context, String text, ToastType type) {
        return ToastUtils.makeToast(context, text, type);
    }

    /**
     * Shows the toast and returns it, so the caller can show it again later.
     */
    public static ToastCompat showToast(Context context, int resId, ToastType type) {
        final ToastCompat toast = makeToast(context, resId, type);
        toast.show();
        return toast;
    }

    public static ToastCompat showToast(Context context, String text, ToastType type) {
        final ToastCompat toast = makeToast(context, text, type);
        toast.show();
        return toast;
    }

    public static void showErrorMessage(Context context, int resId) {
        showToast(context, resId, ToastType.ERROR);
    }

    public static void showMaxPhotosMessage(Context context) {
        showToast(context, R.string.photo_chooser_max_photos, ToastType.MESSAGE);
    }

    public static void showNoFreeSlotsMessage(Context context) {
        showToast(context, R.string.photo_chooser_no_free_slots, ToastType.MESSAGE);
    }

    // endregion

    // region Glide options

    /**
     * Remote previews keep both the downloaded data and the decoded resource.
     */
    public static DiskCacheStrategy getDiskCacheStrategy() {
        return DiskCacheStrategy.ALL;
    }

    private static RequestOptions cachedOptions() {
        return new RequestOptions().diskCacheStrategy(getDiskCacheStrategy());
    }

    /**
     * Decode format chosen by the device memory.
     */
    public static RequestOptions formatOptions(Context context) {
        return new RequestOptions().format(getDecodeFormat(context));
    }

    public static RequestOptions defaultGlideOptions() {
        return cachedOptions();
    }

    public static RequestOptions getCommonRequestOptions() {
        return cachedOptions();
    }

    public static RequestOptions getDefaultRequestOption() {
        return cachedOptions();
    }

    public static RequestOptions getGlideRequestOptions() {
        return cachedOptions();
    }

    public static RequestOptions getContextRequestOption(Context context) {
        return formatOptions(context);
    }

    public static RequestOptions getDefaultGlideOption(Context context) {
        return formatOptions(context);
    }

    public static RequestOptions getGlideOption(Context context) {
        return formatOptions(context);
    }

    public static RequestOptions getPreviewOptions(Context context) {
        return formatOptions(context);
    }

    public static RequestOptions getPreviewRequestOptions(Context context) {
        return formatOptions(context);
    }

    public static RequestOptions getPlaceholder(Context context) {
        return formatOptions(context).placeholder(R.drawable.tmp_effect_preview_default);
    }

    /**
     * Logs failed loads and lets Glide show its error drawable.
     */
    public static <T> RequestListener<T> getGlideListener() {
        return new RequestListener<T>() {
            @Override
            public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model,
                                        com.bumptech.glide.request.target.Target<T> target, boolean isFirstResource) {
                Log.w(TAG, "load failed: " + model, e);
                return false;
            }

            @Override
            public boolean onResourceReady(T resource, Object model, com.bumptech.glide.request.target.Target<T> target,
                                           com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
    }

    // endregion

    // region nested types

    public interface OnResultCheckFileExists {
        /**
         * @param cause null when the file can be read
         */
        void onResult(Throwable cause);
    }

    /**
     * Checks off the main thread that a result file can still be read.
     */
    public static class CheckFileExists extends AsyncTask<Void, Void, Throwable> {
        private final Uri uri;
        private final Context appContext;
        private final WeakReference<OnResultCheckFileExists> listenerRef;

        public CheckFileExists(Uri uri, OnResultCheckFileExists listener) {
            this.uri = uri;
            this.appContext = listener instanceof Context ? ((Context) listener).getApplicationContext() : null;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            if (isUriEmpty(uri)) {
                return new FileNotFoundException("no uri");
            }
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
                final File file = new File(uri.getPath());
                return file.isFile() && file.canRead() ? null : new FileNotFoundException(file.getPath());
            }
            if (appContext == null || isHttpUri(uri)) {
                return null;
            }
            InputStream in = null;
            try {
                in = appContext.getContentResolver().openInputStream(uri);
                return in == null ? new FileNotFoundException(uri.toString()) : null;
            } catch (Throwable e) {
                return e;
            } finally {
                closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Throwable cause) {
            final OnResultCheckFileExists listener = listenerRef.get();
            if (listener != null) {
                listener.onResult(cause);
            }
        }
    }

    /**
     * Rotates by the angle and flips (bit 2 horizontally, bit 1 vertically) the whole image, as
     * {@link Crop} does with a full-frame crop.
     */
    public static class FlipAndRotateTransformation extends Crop {
        public FlipAndRotateTransformation(int angle, int flip) {
            super(fullFrame(angle, flip), false);
        }

        private static CropNRotateBase fullFrame(int angle, int flip) {
            final CropNRotateBase params = new CropNRotateBase();
            params.rotateDegrees = angle;
            params.flip = flip;
            params.cropRect = new RectF(0f, 0f, 1f, 1f);
            return params;
        }
    }

    // endregion
}
