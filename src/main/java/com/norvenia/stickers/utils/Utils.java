/*
 * Collects small helpers used across the app: point and rectangle math, canvas clipping, file and
 * resource lookup, bitmap scaling by memory class, toast and click throttling, emoji stripping and
 * motion-event copying. Several helpers share static state. One ToastInspector suppresses a toast
 * that repeats the one still on screen. lastClickTime and lastBindTime let the click filters drop
 * taps that come too soon after an accepted click or after onViewBound. This state is per process
 * and is not tied to any view, so a click on one view can suppress a click on another within the
 * window.
 */
package com.norvenia.stickers.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.File;

public class Utils extends UtilsCommon {

    public static Uri getContentUri(String authority) {
        return Uri.parse("content://com.norvenia.stickers/" + authority);
    }

    /**
     * Two rects are equal when they are the same reference, or when both are non-null and every
     * edge matches by Float.compare, which treats NaN as equal to NaN and 0.0 as different from
     * -0.0.
     */
    public static boolean areRectsEqual(RectF one, RectF two) {
        if (one == two) {
            return true;
        }

        if (two == null || one == null) {
            return false;
        }

        return Float.compare(one.left, two.left)==0
                && Float.compare(one.top, two.top)==0
                && Float.compare(one.right, two.right)==0
                && Float.compare(one.bottom, two.bottom)==0;
    }

    /**
     * Linear interpolation written into result and returned: factor 0 gives one, 1 gives two and
     * 0.5 the midpoint. For example, (0,0) to (10,4) at 0.25 gives (2.5,1).
     */
    public static PointF interpolatePoint(PointF one, PointF two, float factor, PointF result) {
        result.set(one.x + (two.x-one.x)*factor, one.y + (two.y-one.y)*factor);
        return result;
    }

    public static void clipPath(Canvas canvas, Path path) {
        clipPathWithOp(canvas, path, Region.Op.INTERSECT);
    }

    /**
     * Hardware-accelerated canvases before API 18 do not support clipPath, so on API 11 through 17
     * the clip is skipped and drawing stays unclipped. Every other case clips with op.
     */
    public static void clipPathWithOp(Canvas canvas, Path path, Region.Op op) {
        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && canvas.isHardwareAccelerated()) {
            return;
        }

        //noinspection deprecation
        canvas.clipPath(path, op);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static File getFilesSubDir(Context context, String subDir) {
        // Prefers app-specific external storage and falls back to the internal files directory
        // when that is null. The subdirectory is only named here, not created.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }

        dir = new File(dir, subDir);
        return dir;
    }

    public static int getDrawableId(Context context, String drawableName) {
        final Resources res = context.getResources();
        final int drawableId = res.getIdentifier(drawableName, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, and this turns it into NotFoundException so
        // callers never receive an id of 0.
        if (drawableId == 0) {
            throw new Resources.NotFoundException(drawableName);
        }
        return drawableId;
    }

    public static int getBitmapScaleNext(Context context) {
        return getBitmapScale(context) + 1;
    }

    /**
     * Memory class maps to a scale: up to 32 gives 3, 33 to 64 gives 5, 65 to 128 gives 10 and
     * above 128 gives 20, so 96 gives 10. If getMemoryClass throws, the scale stays 3.
     */
    public static int getBitmapScale(Context context) {
        int scale = 3;
        try {
            int memory = getMemoryClass(context);

            if (memory > 32) {
                if (memory <= 64) {
                    scale = 5;
                } else if (memory <= 128) {
                    scale = 10;
                } else {
                    scale = 20;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scale;
    }

    private static Utils.ToastInspector toastInspector = new Utils.ToastInspector();

    public static boolean showToastRes(Context c, int resId, ToastType type) {
        // Text is null here, so the inspector matches the previous toast by resource id alone.
        if (toastInspector.shouldShow(resId, null, type.isShort)) {
            ToastUtils.makeToast(c, resId, type).show();
            return true;
        }
        return false;
    }

    public static boolean showToastText(Context c, String text, ToastType type) {
        // An id of -1 means no resource id, so only the text is compared.
        if (toastInspector.shouldShow(-1, text, type.isShort)) {
            ToastUtils.makeToast(c, text, type).show();
            return true;
        }
        return false;
    }

    public static void throwIfInterrupted(Thread t) throws InterruptedException{
        if(t != null && t.isInterrupted()){
            throw new InterruptedException();
        }
    }

    /**
     * Reads by code point, so a surrogate pair is handled whole. It drops unassigned code points,
     * lone surrogates, other symbols, 0x25FD and 0x25FE, and variation selectors. For example,
     * "Hi☺️!" becomes "Hi!".
     */
    public static String stripEmojiSymbols(String text) {
        final int s = text.length();
        StringBuilder result = new StringBuilder(s);
        int i = 0;
        while (i < s) {
            int c = text.codePointAt(i);
            // The index advances before filtering, so a skipped code point still moves it by one
            // or two chars.
            i += Character.charCount(c);
            int type = Character.getType(c);
            if (type == Character.UNASSIGNED
                    || type == Character.SURROGATE
                    || type == Character.OTHER_SYMBOL
                    || (type == Character.MATH_SYMBOL
                        && (c == 0x25FD || c == 0x25FE)))
                continue;
            // Variation selectors in both ranges are dropped, while other non-spacing marks, such
            // as combining accents, are kept.
            if (type == Character.NON_SPACING_MARK) {
                // skip variation selectors
                if ((c >= 0xFE00 && c <= 0xFE0F) || (c >= 0xE0100 && c <= 0xE01EF)) {
                    continue;
                }

            }
            result.appendCodePoint(c);
        }
        return result.toString();
    }

    /**
     * Copies each pointer's properties and coordinates into a new ACTION_CANCEL event with the
     * same times, state, flags and source. A gesture can then be cancelled without changing the
     * original event. The event comes from MotionEvent.obtain, so the caller owns it and is
     * expected to recycle it.
     */
    @SuppressWarnings("ResourceType")
    public static MotionEvent copyMotionEventAsCancel(MotionEvent event) {
        final int count = event.getPointerCount();

        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];

        for(int i=0; i<count; i++) {
            pointerProperties[i] = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, pointerProperties[i]);
            pointerCoords[i] = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, pointerCoords[i]);
        }

        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL, count,
                pointerProperties, pointerCoords, event.getMetaState(), event.getButtonState(),
                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(),
                event.getFlags());
    }

    /**
     * Moves from one toward two by distance, but never past the midpoint. With one (0,0) and two
     * (6,8), d is 10: distance 3 gives factor 0.3 and (1.8,2.4), while distance 8 is capped at 0.5
     * and gives (3,4).
     */
    public static PointF moveTowards(PointF one, PointF two, float distance, PointF result) {
        float dx = two.x - one.x;
        float dy = two.y - one.y;
        float d = (float) Math.sqrt(dx*dx + dy*dy);
        return interpolatePoint(one, two, Math.min(0.5f, distance/d), result);
    }

    public static void noop() {
    }

    /**
     * The name the result screens use for isFragmentDead.
     */
    public static boolean isDead(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    /**
     * The name the crop model uses for isObjectEqual.
     */
    public static boolean areEqual(Object a, Object b) {
        return isObjectEqual(a, b);
    }

    /**
     * Uptime timestamps shared by every view. uptimeMillis is not affected by wall-clock changes.
     */
    private static long lastClickTime;
    private static long lastBindTime;

    /**
     * True for a click within 500 ms of the previous accepted click, so a double tap does not run
     * an action twice. An accepted click is remembered.
     */
    public static boolean isRepeatedClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Ignores clicks on a view whose screen is gone, clicks within 300 ms after list items were
     * bound (the item under the finger may have changed), and repeated clicks.
     */
    public static boolean shouldIgnoreClick(View view) {
        // Short-circuit order matters: a dead view returns before lastClickTime is touched, and a
        // click inside the bind window is dropped without being recorded as accepted.
        return isViewDead(view) || SystemClock.uptimeMillis() - lastBindTime < 300 || isRepeatedClick(view);
    }

    /**
     * Like shouldIgnoreClick, for long clicks.
     */
    public static boolean shouldIgnoreLongClick(View view) {
        return shouldIgnoreClick(view);
    }

    /**
     * Called by list adapters when they bind an item.
     */
    public static void onViewBound() {
        lastBindTime = SystemClock.uptimeMillis();
    }

    /**
     * Locale.getDefault(Locale.Category) exists on Android from API 24.
     */
    public static boolean supportsLocaleCategory() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Video results are re-encoded through MediaCodec image buffers, available from API 21.
     */
    public static boolean isVideoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Logs the intent a component was started with, with its extras, at debug level.
     */
    public static void logIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Produces, for example, "MainActivity: Intent { ... } key=value", with one key=value for
        // each extra.
        StringBuilder sb = new StringBuilder(context.getClass().getSimpleName()).append(": ").append(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        Log.d(getShortTag(Utils.class), sb.toString());
    }

    /**
     * Remembers the last shown toast's id, text, time and display length, so shouldShow can tell
     * whether a new request repeats a toast still on screen.
     */
    public static class ToastInspector {

        private String lastText;
        private long lastShownNanos;
        private int lastId;
        private long durationNanos;

        public ToastInspector() {
        }

        final boolean shouldShow(int id, String text, boolean isShort) {
            long nowNanos = System.nanoTime();

            // A request is suppressed only while the last toast is still within its duration and
            // matches it: text is null or equals the last text, and id is -1 or equals the last
            // id. A text toast after a resource toast therefore shows, because lastText is null.
            if (nowNanos - lastShownNanos <= durationNanos
                    && (text == null || text.equals(lastText))
                    && (id == -1 || id == lastId)) {
                return false;
            }

            lastShownNanos = System.nanoTime();
            // 1 s for short toasts and 2 s for long ones. The product uses int arithmetic, and
            // 2000 × 1,000,000 = 2,000,000,000 still fits below Integer.MAX_VALUE.
            durationNanos = ((isShort)?1000:2000)*1000000;
            lastId = id;
            lastText = text;
            return true;
        }
    }
}
