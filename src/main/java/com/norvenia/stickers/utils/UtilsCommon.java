/*
 * Static helpers for an Android app. They cover API-level checks, null-or-empty tests, lifecycle
 * liveness checks, dp conversion, quiet closing of streams, cursors and connections, rectangle and
 * number parsing, and deep Bundle comparison. Three device facts are computed once and cached in
 * volatile fields, each behind its own lock: screen size, memory class and a low-memory verdict.
 * The low-memory verdict is derived from the other two and in turn picks the image decode format.
 * The fragment and view liveness checks reduce to the context check, which unwraps ContextWrapper
 * layers until it meets an Activity. Many helpers catch Throwable and return a fallback value
 * rather than propagate the failure.
 */
package com.norvenia.stickers.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DecodeFormat;
import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.BaseActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UtilsCommon {

    /**
     * Built through getShortTag so it stays within 23 characters; used by the Log.e calls in
     * splitString and parseIntArray.
     */
    private static final String logTag = UtilsCommon.getShortTag(UtilsCommon.class);

    /**
     * Null until the first getScreenSize call; volatile so the unlocked first read in
     * double-checked initialization sees a fully built Point.
     */
    private static volatile Point screenSize;
    private static final Object screenSizeLock = new Object();

    /**
     * Memory class from ActivityManager, in megabytes; filled once by getMemoryClass and never
     * reset.
     */
    private static volatile Integer memoryClass;
    private static final Object memoryClassLock = new Object();

    /**
     * Cached verdict of isLowMemoryDevice; null means not yet computed.
     */
    private static volatile Boolean lowMemory;
    private static final Object lowMemoryLock = new Object();

    /**
     * Protected rather than private, so subclasses in other packages can still extend this class.
     */
    protected UtilsCommon() {
        //just to prevent instantiate.
    }

    /*
    TAG length can be a maximum of 23 letters
    */
    public static String getShortTag(Class c) {
        String name = c.getSimpleName();
        // For example, a 30-character simple name keeps only its first 23 characters, while
        // "UtilsCommon" (11 characters) comes back whole.
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static boolean isHttpUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // The comparison is case-sensitive, so a scheme written as "HTTP" gives false, and a null
        // scheme also gives false.
        return "http".equals(scheme) || "https".equals(scheme);
    }

    public static int parseColorSafe(String colorString) {
        int color;
        try {
            // Any Throwable from parsing, such as an unrecognised colour string, falls back to
            // Color.DKGRAY instead of reaching the caller.
            color = Color.parseColor(colorString);
        } catch (Throwable e) {
            e.printStackTrace();
            color = Color.DKGRAY;
        }

        return color;
    }

    public static boolean isExternalStorageAvailable() {
        // True when storage is mounted, and also when primary storage is not removable even if its
        // state is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
    }

    /**
     * Returns false only when the active network is null or not connected; any error, including a
     * missing manager, is logged and the result is true, so unknown state counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                // Throwing here sends the null case into the catch below, so it is reported
                // through AnalyticsHelper.logException like any other failure.
                throw new IllegalStateException("getSystemService(Context.CONNECTIVITY_SERVICE) = null!");
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Throwable e) {
            AnalyticsHelper.logException(e);
            e.printStackTrace();
        }
        return true;
    }

    @TargetApi(19)
    public static void beginDelayedTransition(View view) {
        // Transitions need API 19, so on older devices the layout change simply happens without
        // animation.
        if (!isKitKatPlus()) {
            return;
        }
        try {
            // Animates the next layout change of the view's parent; a parent that is not a
            // ViewGroup makes the cast throw, and that is caught and printed.
            TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isJellyBeanMr1Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isJellyBeanMr2Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isKitKatPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopMr1Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMarshmallowPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreoPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPiePlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    @TargetApi(17)
    public static boolean isActivityDead(Activity activity) {
        // Dead means null, finishing or destroyed. When Utils.isJellyBeanMr1Plus() is true,
        // isDestroyed() decides; otherwise only a BaseActivity's destroyed field counts, and any
        // other activity is judged on isFinishing alone.
        return activity == null || activity.isFinishing()
                || (Utils.isJellyBeanMr1Plus() ? activity.isDestroyed()
                : activity instanceof BaseActivity && ((BaseActivity) activity).destroyed);
    }

    public static boolean isFragmentDead(Fragment fragment) {
        // A fragment with no activity is dead too, because getActivity() returning null makes
        // isActivityDead return true.
        return fragment == null || !fragment.isAdded() || isActivityDead(fragment.getActivity());
    }

    public static boolean isViewDead(View view) {
        return view == null || isContextDead(view.getContext());
    }

    /*
     * Returns true if context is destroyed
     */
    public static boolean isContextDead(Context context) {
        // Walks down through ContextWrapper base contexts. A wrapper around an Activity is judged
        // by that Activity, and a chain ending in a context that is not a wrapper, with no
        // Activity met, counts as alive.
        Context ctx = context;
        while (ctx != null) {
            if (ctx instanceof Activity) {
                return isActivityDead((Activity) ctx);
            } else if (!(ctx instanceof ContextWrapper)) {
                return false;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        // Reached only for null input or a wrapper whose base context is null, and both count as
        // dead.
        return true;
    }

    public static boolean isUriEmpty(Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri);
    }

    public static boolean isBundleEmpty(Bundle b) {
        return b == null || b.isEmpty();
    }

    public static boolean isTextEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isCollectionEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isIntArrayEmpty(int[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isLongArrayEmpty(long[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isMapEmpty(Map map) {
        //noinspection SizeReplaceableByIsEmpty
        return map == null || map.size() <= 0;
    }

    /**
     * The class loader lets Bundle values of the app's own Parcelable classes be unmarshalled;
     * savedState is changed in place and only extras is returned.
     */
    public static Bundle applyClassLoaderToBundles(Context context, Bundle savedState, Bundle extras) {
        ClassLoader classLoader = context.getClassLoader();
        if (savedState != null) {
            savedState.setClassLoader(classLoader);
        }
        if (extras != null) {
            extras.setClassLoader(classLoader);
        }
        return extras;
    }

    /**
     * Same as above, but sets the loader on the intent's extras through setExtrasClassLoader and
     * returns the bundle, which may be null.
     */
    public static Bundle applyClassLoaderToIntentAndBundle(Context context, Intent intent, Bundle bundle) {
        ClassLoader classLoader = context.getClassLoader();
        if (intent != null) {
            intent.setExtrasClassLoader(classLoader);
        }
        if (bundle != null) {
            bundle.setClassLoader(classLoader);
        }
        return bundle;
    }

    public static Intent applyClassLoaderToIntent(Context context, Intent intent) {
        if (intent != null) {
            intent.setExtrasClassLoader(context.getClassLoader());
        }
        return intent;
    }

    /**
     * Converts DIP to PX
     */
    public static float dpToPxFloat(float dp) {
        // Uses the system display metrics, not a context's resources, so any per-context
        // configuration is ignored; at density 2.0, 16dp gives 32.0px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Converts DIP to PX
     */
    public static int dpToPx(int dp) {
        // The cast truncates, not rounds: 1dp at density 1.5 is 1.5px, which becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static boolean isLandscape(Context context) {
        // The answer comes from the R.bool.landscape resource value, not from querying the
        // display's current rotation.
        return context.getResources().getBoolean(R.bool.landscape);
    }

    /**
     * Both streams are closed whether or not the copy fails, so the caller must not reuse in
     * afterwards; FileOutputStream replaces any existing file content.
     */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copyStream(in, out);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Copies in 10240-byte chunks until read returns -1 (or 0). It closes in but never out, so
     * copyStreamToFile's later closeQuietly(in) is a second close on the same stream.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {

        try {
            byte[] buf = new byte[10240];

            int cnt;
            while ((cnt = in.read(buf)) > 0) {
                out.write(buf, 0, cnt);
            }
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the cache is empty, and the field is
     * re-read inside it so two racing threads build the Point only once. The first call fixes the
     * size, so a device first seen at 1080x1920 keeps that value after rotation; a copy is
     * returned so callers can change it without touching the cache.
     */
    public static Point getScreenSize(Context context) {
        Point size = screenSize;
        if (size == null) {
            synchronized (screenSizeLock) {
                size = screenSize;
                if (size == null) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    size = new Point(metrics.widthPixels, metrics.heightPixels);
                    screenSize = size;
                }
            }
        }
        return new Point(size);
    }

    /**
     * Same lazy pattern as getScreenSize. A null ActivityManager would throw here; getMemoryScale
     * catches that and isLowMemoryDevice does not.
     */
    public static int getMemoryClass(Context context) {
        Integer memClass = memoryClass;
        if (memClass == null) {
            synchronized (memoryClassLock) {
                memClass = memoryClass;
                if (memClass == null) {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    memClass = activityManager.getMemoryClass();
                    memoryClass = memClass;
                }
            }
        }
        return memClass;
    }

    public static float getMemoryScale(Context context) {
        // 0.5 is also the result when the memory class lookup throws.
        float scale = 0.5f;
        try {
            int memClass = getMemoryClass(context);
            // Upper bounds are inclusive: 64 gives 0.55, 96 gives 0.7, 128 gives 0.7 and 256 gives
            // 1.0.
            if (memClass <= 32) {
                scale = 0.5f;
            } else if (memClass <= 64) {
                scale = 0.55f;
            } else if (memClass <= 128) {
                scale = 0.7f;
            } else {
                scale = 1.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scale;
    }

    public static boolean isLowMemoryDevice(Context context) {
        Boolean low = lowMemory;
        if (low == null) {
            synchronized (lowMemoryLock) {
                low = lowMemory;
                if (low == null) {
                    int memClass = UtilsCommon.getMemoryClass(context);
                    Point screenSize = UtilsCommon.getScreenSize(context);
                    // Larger screens need more memory to count as not low. 1080x1920 is 2,073,600
                    // pixels, which meets the 1920x1080 threshold, so memory class 96 is low; at
                    // 128 the first two tests fail, and the third fails because 128 is not below
                    // 96, so the device is not low. 720x1280 (921,600) meets the 1080x720
                    // threshold of 777,600, so memory class 64 is low. Any memory class under 48
                    // is low regardless of screen.
                    boolean hasLowMemory = memClass < 48
                            || (screenSize.x * screenSize.y >= 1920 * 1080 && memClass < 128)
                            || (screenSize.x * screenSize.y >= 1080 * 720 && memClass < 96);
                    low = hasLowMemory;
                    lowMemory = low;
                    new StringBuilder("hasLowMemory = ").append(low);
                }
            }
        }
        return low;
    }

    public static DecodeFormat getDecodeFormat(Context context) {
        // Low-memory devices get Glide's RGB_565 preference, which uses 2 bytes per pixel instead
        // of ARGB_8888's 4.
        if (UtilsCommon.isLowMemoryDevice(context)) {
            return DecodeFormat.PREFER_RGB_565;
        } else {
            return DecodeFormat.PREFER_ARGB_8888;
        }
    }

    /**
     * Returns no image rows: the cursor is empty and is only registered for change notifications
     * on the external images URI.
     */
    public static Cursor getMediaImagesCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        return createEmptyCursor(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Cursor createEmptyCursor(ContentResolver cr, Uri notificationUri) {
        // A single _ID column with zero initial capacity; setNotificationUri lets observers of the
        // cursor hear about changes to that URI.
        Cursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID}, 0);
        c.setNotificationUri(cr, notificationUri);
        return c;
    }

    /**
     * Null is ignored, and close failures are logged and swallowed, so this is usable inside
     * finally blocks. The two methods below follow the same pattern.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            AnalyticsHelper.logException(e);
            e.printStackTrace();
        }
    }

    public static void closeCursorQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            AnalyticsHelper.logException(e);
            e.printStackTrace();
        }
    }

    public static void disconnectQuietly(HttpURLConnection conn) {
        try {
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Throwable e) {
            AnalyticsHelper.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Produces "left top right bottom" separated by single spaces, the format stringToRect reads
     * back; RectF(0, 0, 10.5, 20) becomes "0.0 0.0 10.5 20.0".
     */
    public static String rectToString(RectF rect) {
        if (rect == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rect.left).append(" ").append(rect.top);
        sb.append(" ").append(rect.right).append(" ").append(rect.bottom);
        return sb.toString();
    }

    public static RectF stringToRect(String str) {
        RectF rect = new RectF();

        // Null or empty input yields an all-zero RectF. Fewer than four tokens, or a non-numeric
        // token, throws and is not caught.
        if (!TextUtils.isEmpty(str)) {
            String[] values = str.split(" ");
            rect.left = Float.valueOf(values[0]);
            rect.top = Float.valueOf(values[1]);
            rect.right = Float.valueOf(values[2]);
            rect.bottom = Float.valueOf(values[3]);
        }

        return rect;
    }

    public static RectF floatArrayToRect(float[] rect) {
        // Any array whose length is not exactly 4, or a null array, yields an empty RectF instead
        // of an exception.
        if (rect == null || rect.length != 4) {
            return new RectF();
        }
        return new RectF(rect[0], rect[1], rect[2], rect[3]);
    }

    public static RectF validateRect(RectF rect) {
        // Zero width or zero height is rejected as well. The same instance is returned so the call
        // can be chained.
        if (rect.right <= rect.left || rect.bottom <= rect.top) {
            throw new IllegalStateException("Invalid RectF: " + rect);
        }
        return rect;
    }

    public static float[] rectToFloatArray(RectF rect) {
        if (rect == null) {
            return null;
        }

        return new float[]{rect.left, rect.top, rect.right, rect.bottom};
    }

    public static float[] stringArrayToFloats(String[] strings) {
        // Throws on a null array or on any element Float.parseFloat cannot read, with no partial
        // result.
        float[] floats = new float[strings.length];
        for (int i = 0; i < strings.length; i++) {
            floats[i] = Float.parseFloat(strings[i]);
        }
        return floats;
    }

    public static boolean containsChar(String s, char c) {
        return s.indexOf(c) != -1;
    }

    private static String[] splitString(String string, char separator) {
        String[] vals = null;

        // Returns null for null or empty input; a string for which Utils.containsChar does not
        // report the separator comes back as a one-element array.
        if (TextUtils.isEmpty(string)) return vals;

        try {
            if (Utils.containsChar(string, separator)) {
                vals = string.split(",");
            } else {
                vals = new String[]{string};
            }
        } catch (Throwable e) {
            Log.e(logTag, "split('" + string + "', " + separator, e);
            AnalyticsHelper.logException(e);
        }

        return vals;
    }

    /**
     * Returns null for empty input. Because the array is assigned before the loop, a parse failure
     * returns it partly filled: "1,x,3" gives [1, 0, 0]. Tokens are not trimmed, so "1, 2" fails
     * on " 2" and gives [1, 0].
     */
    public static int[] parseIntArray(String string) {
        int[] ints = null;

        try {

            if (!TextUtils.isEmpty(string)) {
                String[] values = splitString(string, ',');
                if (values != null) {
                    ints = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        ints[i] = Integer.parseInt(values[i]);
                    }
                }
            }

        } catch (Throwable e) {
            Log.e(logTag, "parseInts('" + string + "', " + ',', e);
            AnalyticsHelper.logException(e);
        }

        return ints;
    }

    public static boolean isObjectEqual(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null against a non-null value is not.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isStringEqual(String a, String b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Equal sizes plus the rule that every key in the union must be in both bundles mean the two
     * key sets are identical before values are compared.
     */
    public static boolean isBundleEqual(Bundle lhs, Bundle rhs) {
        if (lhs == rhs) return true;

        if (lhs == null || rhs == null) return false;
        if (lhs.size() != rhs.size()) return false;

        Set<String> keys = new HashSet<>(lhs.keySet());
        keys.addAll(rhs.keySet());

        for (String key : keys) {
            if (!lhs.containsKey(key) || !rhs.containsKey(key)) return false;

            Object lVal = lhs.get(key);
            Object rVal = rhs.get(key);

            if (!isValueEqual(lVal, rVal)) return false;
        }

        return true;
    }

    /**
     * Nested Bundles and Lists are compared recursively, and List order matters. RectF pairs go to
     * Utils.areRectsEqual; everything else uses equals, so arrays count as equal only when they
     * are the same instance.
     */
    private static boolean isValueEqual(Object lVal, Object rVal) {
        if (lVal == rVal) return true;

        if (lVal == null || rVal == null) return false;

        if (lVal instanceof Bundle && rVal instanceof Bundle) {
            return isBundleEqual((Bundle) lVal, (Bundle) rVal);
        }

        if (lVal instanceof RectF && rVal instanceof RectF) {
            return Utils.areRectsEqual((RectF) lVal, (RectF) rVal);
        }

        if (lVal instanceof List && rVal instanceof List) {
            List lList = (List) lVal;
            List rList = (List) rVal;

            if (lList.size() != rList.size()) return false;

            for (int i = 0; i < lList.size(); i++) {
                if (!isValueEqual(lList.get(i), rList.get(i))) return false;
            }

            return true;
        }

        return lVal.equals(rVal);
    }

    public static Date parseHttpDate(String date) {
        try {
            // Parses the HTTP date layout with Locale.US, so English day and month names are read
            // regardless of the device locale. A new formatter is built on each call, and any
            // failure, including null input, returns null.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
